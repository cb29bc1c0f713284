package com.selvero.xyxpos.pos.table

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.selvero.xyxpos.core.ui.authorization.authorizedAction
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskDialogUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskRightPanelMode
import com.selvero.xyxpos.pos.bean.opendesk.createOpenDeskRemarkTags
import com.selvero.xyxpos.pos.dialog.OpenDeskDialog
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

/**
 * Shows the open-desk dialog only while both the dialog state and the pending desk ID are
 * non-null. Each callback replaces the dialog state with a modified copy.
 */
@Composable
fun TableOrderPage(
    vm: TableOrderViewModel,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var openDeskDialogState by remember { mutableStateOf<OpenDeskDialogUiState?>(null) }
    var pendingOpenDeskId by remember { mutableStateOf<Long?>(null) }
    val openDeskGuestCount by remember { mutableIntStateOf(0) }
    val shopNotes by vm.shopNotes.collectAsState()

    var confirmShown by remember { mutableStateOf(false) }
    // Set, together with confirmShown, for as long as an open-desk request is running. While
    // either flag is set, dismiss requests are ignored.
    val dismissGuard = remember { AtomicBoolean(false) }

    // Local copies are needed because delegated vars cannot be smart-cast after the null check.
    val currentDialogUiState = openDeskDialogState
    val currentDeskId = pendingOpenDeskId
    if (currentDialogUiState != null && currentDeskId != null) {
        // 开台对话框固定使用顶部桌位 ID，不在弹窗内二次选桌。
        OpenDeskDialog(
            uiState = currentDialogUiState,
            fixedDeskId = currentDeskId,
            onDismiss = {
                if (dismissGuard.get() || confirmShown) return@OpenDeskDialog
                openDeskDialogState = null
                pendingOpenDeskId = null
            },
            onConfirmOpenDesk = authorizedAction("pos_tableOrder_openDesk", currentDialogUiState.tableId) {
                val requestUiState = currentDialogUiState
                // Captured before launching, so the request uses the values from this click. A
                // count of 0 or less is sent as null.
                val currentOpenDeskGuestCount = openDeskGuestCount
                scope.launch {
                    // Both flags are checked and set before the first suspension, so a repeated
                    // confirm that arrives during the request returns without calling the view
                    // model.
                    if (confirmShown) return@launch
                    confirmShown = true
                    dismissGuard.set(true)
                    val result = vm.openDeskForSelectedCustomer(
                        guestCount = currentOpenDeskGuestCount.takeIf { it > 0 },
                        remark = requestUiState.remark
                    )
                    // Both flags are cleared before the result is checked, so after a failure the
                    // dialog stays open and can be retried or dismissed.
                    dismissGuard.set(false)
                    confirmShown = false
                    if (!result.isSuccess) {
                        ToastUtil.error(result.error?.message ?: "开台失败，请重试")
                        return@launch
                    }
                    // A successful result with null data is still treated as a failure, and the
                    // dialog stays open.
                    if (result.data == null) {
                        ToastUtil.error("开台失败，请重试")
                        return@launch
                    }
                    // Clearing both values hides the dialog before the activity is asked to
                    // finish.
                    openDeskDialogState = null
                    pendingOpenDeskId = null
                    (context as? TableOrderActivity)?.finishIfAllowed()
                }
            },
            onOpenGuestCountKeyboard = {
                openDeskDialogState = currentDialogUiState.copy(rightPanelMode = OpenDeskRightPanelMode.GuestCountKeyboard)
            },
            onOpenMemberScanHint = {
                openDeskDialogState = currentDialogUiState.copy(rightPanelMode = OpenDeskRightPanelMode.MemberScanHint)
            },
            onGuestCountKey = onGuestCountKey@{ action ->
                openDeskDialogState = handleGuestCountAction(currentDialogUiState, action)
            },
            onBackFromGuestCount = {
                openDeskDialogState = currentDialogUiState.copy(
                    selectedMemberId = null,
                    selectedMemberLabel = "",
                    rightPanelMode = OpenDeskRightPanelMode.MemberScanHint
                )
            },
            onOpenStaffList = {
                openDeskDialogState = currentDialogUiState.copy(rightPanelMode = OpenDeskRightPanelMode.StaffList)
            },
            onOpenRemarkEditor = {
                // 尚未选择过备注且没有已选标签和自定义备注时，按门店备注生成标签
                val activatedRemarkTags = when {
                    // Existing tags are kept once selection was activated or any tag is selected.
                    // They are regenerated from shop notes only when the custom remark is blank.
                    // Selected labels "A" and "B" give the remark "A、B".
                    currentDialogUiState.remarkSelectionActivated -> currentDialogUiState.remarkTags
                    currentDialogUiState.remarkTags.any { it.selected } -> currentDialogUiState.remarkTags
                    currentDialogUiState.customRemark.isBlank() -> createOpenDeskRemarkTags(shopNotes = shopNotes, activated = true)
                    else -> currentDialogUiState.remarkTags
                }
                val remark = activatedRemarkTags
                    .filter { it.selected }
                    .joinToString("、") { it.label }
                openDeskDialogState = currentDialogUiState.copy(
                    rightPanelMode = OpenDeskRightPanelMode.RemarkEditor,
                    remarkTags = activatedRemarkTags,
                    remark = remark,
                    remarkSelectionActivated = true
                )
            },
            onSelectMember = { member ->
                openDeskDialogState = currentDialogUiState.copy(
                    rightPanelMode = OpenDeskRightPanelMode.MemberList,
                    selectedMemberId = member.id,
                    selectedMemberLabel = "${member.name} / ${member.phoneValue}",
                    members = currentDialogUiState.members.map { item ->
                        item.copy(selected = item.codeValue == member.codeValue)
                    }
                )
            },
            onSelectStaff = { staff ->
                openDeskDialogState = currentDialogUiState.copy(
                    rightPanelMode = OpenDeskRightPanelMode.StaffList,
                    selectedStaffName = staff.name,
                    staffs = currentDialogUiState.staffs.map { item ->
                        item.copy(selected = item.name == staff.name)
                    }
                )
            },
            onToggleRemarkTag = { tag ->
                val nextTags = currentDialogUiState.remarkTags.map { item ->
                    if (item.label == tag.label) item.copy(selected = !item.selected) else item
                }
                val joinedRemark = nextTags
                    .filter { it.selected }
                    .joinToString("、") { it.label }
                openDeskDialogState = currentDialogUiState.copy(
                    rightPanelMode = OpenDeskRightPanelMode.RemarkEditor,
                    remarkTags = nextTags,
                    remark = joinedRemark.ifBlank { "" },
                    remarkSelectionActivated = true,
                    remarkCustomModeEnabled = true
                )
            },
            onRemarkChange = {
                openDeskDialogState = currentDialogUiState.copy(
                    rightPanelMode = OpenDeskRightPanelMode.RemarkEditor,
                    customRemark = it,
                    remarkSelectionActivated = true,
                    remarkCustomModeEnabled = true
                )
            }
        )
    }
}
