package com.selvero.xyxpos.pos.dialog

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.selvero.xyxpos.core.input.CoreScannerInputManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskDialogUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskRemarkTagUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskRightPanelMode
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskStaffUiState
import kotlinx.coroutines.launch

@Composable
fun OpenDeskDialog(
    state: OpenDeskDialogUiState,
    deskId: Long,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    title: String? = null,
    dialogHeightDp: Float = 813f,
    preMemberContent: (@Composable () -> Unit)? = null,
    postMemberContent: (@Composable () -> Unit)? = null,
    onPreMemberAction: () -> Unit = {},
    onPostMemberAction: () -> Unit = {},
    onRemarkTextChange: (String) -> Unit = {},
    onMemberButtonClick: () -> Unit = {},
    onMemberManualClick: () -> Unit = {},
    onMemberClearClick: () -> Unit = {},
    onMemberSelectionChange: (OpenDeskMemberUiState) -> Unit = {},
    onStaffSelectionChange: (OpenDeskStaffUiState) -> Unit = {},
    onRemarkTagSelectionChange: (OpenDeskRemarkTagUiState) -> Unit = {},
    onRemarkTagToggle: (String) -> Unit = {}
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    var memberKeyboardInput by remember { mutableStateOf("") }
    // Captures only the members present at first composition.
    var memberCandidates by remember { mutableStateOf(state.members) }
    var memberListInitialized by remember { mutableStateOf(state.members.isNotEmpty()) }
    var isEditorSearching by remember { mutableStateOf(false) }
    var rightPanelModeOverride by remember { mutableStateOf<OpenDeskRightPanelMode?>(null) }
    var memberSearchSourceHint by remember { mutableStateOf<String?>(null) }
    // Lets the scanner listener, which is registered only once, read the latest isSubmitting
    // instead of the value from the first composition.
    val currentState = rememberUpdatedState(state)
    val currentOnMemberSelectionChange = rememberUpdatedState(onMemberSelectionChange)
    // Looks up a scanned or typed member keyword and selects the matching member
    val openDeskMemberScanHandler: (String, Boolean) -> Unit =
        remember(coroutineScope, context, currentOnMemberSelectionChange, deskId) {
            { normalized, fromScan ->
                coroutineScope.launch {
                    memberSearchSourceHint = normalized
                    isEditorSearching = true
                    CoreLogger.i(
                        "mOpenDeskScan",
                        if (fromScan) "扫码：${normalized}" else "手输回车：${normalized}"
                    )
                    val currentList = memberCandidates
                    val matcher: (OpenDeskMemberUiState) -> Boolean = { member ->
                        member.relateId == normalized ||
                                member.id == normalized ||
                                member.mobile == normalized ||
                                member.cardNumber == normalized ||
                                member.memberName == normalized
                    }
                    // The first member matching any field exactly wins, so list order decides
                    // ties.
                    val target = currentList.firstOrNull(matcher)
                    // On a miss the input is cleared and the panel mode is left unchanged.
                    if (target == null) {
                        isEditorSearching = false
                        Toast.makeText(context, "未找到匹配会员", Toast.LENGTH_SHORT).show()
                        memberKeyboardInput = ""
                        return@launch
                    }
                    memberCandidates = currentList
                    memberListInitialized = true
                    isEditorSearching = false
                    // Forces the member panel even if state asks for another mode.
                    rightPanelModeOverride = OpenDeskRightPanelMode.MEMBER
                    // Read through the updated-state holder so the current callback runs, though
                    // this handler is remembered.
                    currentOnMemberSelectionChange.value.invoke(target)
                    memberSearchSourceHint = null
                    memberKeyboardInput = ""
                }
            }
        }
    val currentOpenDeskMemberScanHandler = rememberUpdatedState(openDeskMemberScanHandler)

    // Keyed on Unit so the listener is added once while the dialog is shown and removed on
    // dispose; it reaches the newest handler through the updated-state holders.
    DisposableEffect(Unit) {
        val listener = CoreScannerInputManager.Listener { raw ->
            if (!currentState.value.isSubmitting) {
                currentOpenDeskMemberScanHandler.value.invoke(raw, true)
            }
        }
        CoreScannerInputManager.addListener(listener)
        CoreLogger.i("mOpenDeskScan", "开桌会员扫码监听已启动")
        onDispose {
            CoreScannerInputManager.removeListener(listener)
            CoreLogger.i("mOpenDeskScan", "开桌会员扫码监听已停止")
        }
    }
    val resolvedRightPanelMode = rightPanelModeOverride ?: state.rightPanelMode
    // Once initialized, the local list is shown even if state.members changes later.
    val resolvedMembers = if (memberListInitialized) memberCandidates else state.members
    val resolvedState = state.copy(
        rightPanelMode = resolvedRightPanelMode,
        members = resolvedMembers
    )
    AutoSizeDialog(
        onDismissRequest = {
            if (!state.isSubmitting) {
                onDismiss()
            }
        }
    ) {
    }
}
