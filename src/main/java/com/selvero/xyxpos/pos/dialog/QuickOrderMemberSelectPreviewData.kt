/*
 * Sample members for previewing the quick-order member picker. One is selected and one is not,
 * each with its own level, status, colors and numbers, so both card states appear.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState

/**
 * Ids 1 and 2 are distinct and non-null, matching what the search keeps and what selection
 * compares.
 */
val quickOrderMemberSelectPreviewMembers = listOf(
    OpenDeskMemberUiState(
        id = 1L,
        name = "张三",
        level = "普通会员",
        levelColor = Color(0xFFFF8A3D),
        statusText = "可登录",
        statusColor = Color(0xFF42D392),
        codeLabel = "会员号",
        codeValue = "M0001",
        phoneLabel = "手机号",
        phoneValue = "13800000000",
        selected = true,
    ),
    OpenDeskMemberUiState(
        id = 2L,
        name = "李娜",
        level = "黄金会员",
        levelColor = Color(0xFFFFC857),
        statusText = "正常",
        statusColor = Color(0xFF46D7FF),
        codeLabel = "会员号",
        codeValue = "M0028",
        phoneLabel = "手机号",
        phoneValue = "13900000028",
    ),
)
