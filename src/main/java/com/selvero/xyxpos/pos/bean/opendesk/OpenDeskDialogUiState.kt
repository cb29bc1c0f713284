package com.selvero.xyxpos.pos.bean.opendesk

/**
 * 开台弹窗整体 UI 状态。
 */
data class OpenDeskDialogUiState(
    val title: String,
    val tableId: Long,
    val tableInfo: String,
    val guestCount: String,
    val guestCountEdited: Boolean = false,
    val memberId: Long? = null,
    val memberLoginValue: String = "",
    val memberLoginPlaceholder: String = "",
    val serviceStaffValue: String = "",
    val remarkLabel: String = "",
    val remarkValue: String = "",
    val remarkInputPlaceholder: String = "",
    val customRemark: String = "",
    val rightPanelMode: OpenDeskRightPanelMode,
    val memberScanTitle: String = "",
    val memberScanSubtitle: String = "",
    val memberScanFooter: String = "",
    val members: List<OpenDeskMemberUiState> = emptyList(),
    val staffs: List<OpenDeskStaffUiState> = emptyList(),
    val remarkTags: List<OpenDeskRemarkTagUiState> = emptyList(),
    val selectedRemarkSummary: String = "",
    val remarkSelectionActivated: Boolean = false,
    val remarkSelectionEdited: Boolean = false,
    val isSubmitting: Boolean = false,
)
