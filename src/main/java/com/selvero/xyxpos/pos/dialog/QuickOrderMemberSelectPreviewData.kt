package com.selvero.xyxpos.pos.dialog

import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState

/**
 * Two sample members with fixed values; only the first sets selected = true.
 */
val quickOrderMemberSelectPreviewMembers = listOf(
    OpenDeskMemberUiState(
        id = 1L,
        name = "张三",
        memberLevel = "普通会员",
        memberLevelBackgroundColor = Color(0xFFFF8A3D),
        statusText = "可登录",
        statusTextColor = Color(0xFF42D392),
        memberNumberLabel = "会员号",
        memberNumber = "M0001",
        mobileLabel = "手机号",
        mobile = "13800000000",
        selected = true,
    ),
    OpenDeskMemberUiState(
        id = 2L,
        name = "李娜",
        memberLevel = "黄金会员",
        memberLevelBackgroundColor = Color(0xFFFFC857),
        statusText = "正常",
        statusTextColor = Color(0xFF46D7FF),
        memberNumberLabel = "会员号",
        memberNumber = "M0028",
        mobileLabel = "手机号",
        mobile = "13900000028",
    ),
)
