package com.selvero.xyxpos.pos.dialog

import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskRemarkTagUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskStaffUiState

// Sample members, staff and remark tags for previewing the open-desk dialog.
private val openDeskPreviewMembers = listOf(
    OpenDeskMemberUiState(
        name = "王小美",
        levelName = "钻石会员",
        levelColor = Color(0xFFE38B22),
        statusText = "已到店",
        statusColor = Color(0xFF13A86B),
        memberCodeLabel = "会员号",
        memberCode = "NO. 20240518001",
        phoneLabel = "手机号",
        phone = "138 0013 8000",
        isArrived = true
    ),
    OpenDeskMemberUiState(
        name = "陈志豪",
        levelName = "金卡会员",
        levelColor = Color(0xFFFF7A1A),
        statusText = "可登录",
        statusColor = Color(0xFFFF7A1A),
        memberCodeLabel = "会员号",
        memberCode = "NO. 20240518002",
        phoneLabel = "手机号",
        phone = "136 8821 0001"
    ),
    OpenDeskMemberUiState(
        name = "林依",
        levelName = "普通会员",
        levelColor = Color(0xFF5785FF),
        statusText = "可登录",
        statusColor = Color(0xFF5785FF),
        memberCodeLabel = "会员号",
        memberCode = "NO. 20240518003",
        phoneLabel = "手机号",
        phone = "135 9920 1123"
    )
)

/**
 * Only the first staff entry is marked selected, so the preview shows a single chosen staff.
 */
private val openDeskPreviewStaffs = listOf(
    OpenDeskStaffUiState("Amy", "服务员", "A", Color(0xFFFF8A4A), isSelected = true),
    OpenDeskStaffUiState("Bobby", "领班", "B", Color(0xFF5E8BFF)),
    OpenDeskStaffUiState("Cindy", "服务员", "C", Color(0xFF46B58B)),
    OpenDeskStaffUiState("Dora", "服务员", "D", Color(0xFF7F6CFF))
)

/**
 * Two tags are passed true, so the preview shows both tag states side by side.
 */
private val openDeskPreviewRemarkTags = listOf(
    OpenDeskRemarkTagUiState("靠窗", true),
    OpenDeskRemarkTagUiState("儿童座椅"),
    OpenDeskRemarkTagUiState("生日布置"),
    OpenDeskRemarkTagUiState("先上饮品", true),
    OpenDeskRemarkTagUiState("加急出餐"),
    OpenDeskRemarkTagUiState("忌口提醒")
)

/**
 * Sentinel key value for backspace, visible outside this file. Digit keys use the digit itself as
 * their value, so this non-numeric value can't be mistaken for guest-count input.
 */
const val OPEN_DESK_GUEST_COUNT_BACKSPACE: String = "BACKSPACE"

/**
 * Sentinel key value for clearing the guest count. Its key has an empty text label and shows the
 * pos_clear string resource instead.
 */
const val OPEN_DESK_GUEST_COUNT_CLEAR: String = "CLEAR"

private const val OPEN_DESK_SCAN_TAG = "mOpenDeskScan"

// Guest-count keypad: three digit rows, then clear, zero and backspace.
private val openDeskKeyboardRows = listOf(
    listOf("1", "2", "3").map(::OpenDeskGuestKeyboardKey),
    listOf("4", "5", "6").map(::OpenDeskGuestKeyboardKey),
    listOf("7", "8", "9").map(::OpenDeskGuestKeyboardKey),
    listOf(
        OpenDeskGuestKeyboardKey(
            OPEN_DESK_GUEST_COUNT_CLEAR,
            "",
            R.string.pos_clear
        ),
        OpenDeskGuestKeyboardKey("0"),
        OpenDeskGuestKeyboardKey(OPEN_DESK_GUEST_COUNT_BACKSPACE, "", useIcon = true)
    )
)
