package com.selvero.xyxpos.pos.dialog

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskDialogUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskRightPanelMode
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskTableUiState
import com.selvero.xyxpos.pos.member.publishToCustomerDisplay
import com.hjq.toast.Toaster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private fun searchKeyword(state: MutableState<String>): String = state.value

private fun memberList(state: MutableState<List<OpenDeskMemberUiState>>): List<OpenDeskMemberUiState> = state.value

private fun isSearchPending(isSearchPending: MutableState<Boolean>): Boolean = isSearchPending.value

internal fun setSearchPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSearchActive(state: MutableState<Boolean>): Boolean = state.value

internal fun setSearchActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun rightPanelMode(state: MutableState<OpenDeskRightPanelMode?>): OpenDeskRightPanelMode? = state.value

internal fun searchJob(state: MutableState<Job?>): Job? = state.value

private fun handleKeywordSearch(
    scope: CoroutineScope,
    searchJobState: MutableState<Job?>,
    context: Context,
    orderId: Long,
    memberList: MutableState<List<OpenDeskMemberUiState>>,
    isSearchPending: MutableState<Boolean>,
    isSearchActive: MutableState<Boolean>,
    rightPanelMode: MutableState<OpenDeskRightPanelMode?>,
    originalMemberList: MutableState<List<OpenDeskMemberUiState>>,
    onMemberSelected: State<(OpenDeskMemberUiState) -> Unit>,
    rawKeyword: String,
    fallbackHintWhenEmpty: Boolean,
) {
    val keywordValue = rawKeyword.trim()
    // A blank keyword returns here, before the running search is cancelled, so that search keeps
    // going. Only the trimmed value is sent on.
    if (keywordValue.isBlank()) return
    // A new search replaces the one still running.
    searchJob(searchJobState)?.cancel()
    // The job is stored so that the next keyword search can cancel this one.
    setSearchJob(searchJobState, scope.launchIsolated {
        requestMemberSearch(
            context = context,
            orderId = orderId,
            memberList = memberList,
            isSearchPending = isSearchPending,
            isSearchActive = isSearchActive,
            rightPanelMode = rightPanelMode,
            originalMemberList = originalMemberList,
            onMemberSelected = onMemberSelected,
            rawKeyword = keywordValue,
            fallbackHintWhenEmpty = fallbackHintWhenEmpty,
        )
    })
}

private fun handleScanResult(
    context: Context,
    uiState: State<OpenDeskDialogUiState>,
    onMemberSearch: State<(String, Boolean) -> Unit>,
    keyword: String,
) {
    val scanValue = keyword
    // Only the length of the scanned value is logged, not its content.
    CoreLogger.i("mOpenDeskScan", "收到开桌会员扫码结果 length=${scanValue.length}")
    // A scan only searches while no member is signed in yet.
    if (dialogState(uiState).memberId != null) {
        Toaster.show(context.getString(R.string.pos_member_already_signed_in_sign_out_first))
        return
    }
    // True asks the search to fall back to the hint when nothing is found.
    onScanResult(onMemberSearch).invoke(scanValue, true)
}

@Composable
private fun OpenDeskDialogFrame(
    onDismiss: () -> Unit,
    middleDialogHeight: Float,
    uiState: OpenDeskDialogUiState,
    onBack: () -> Unit,
    title: String?,
    onTableSelected: (OpenDeskTableUiState, Boolean) -> Unit,
    onMergePrint: (OpenDeskTableUiState, Boolean) -> Unit,
    onBackFromMergePrint: () -> Unit,
    onShowMemberScanHint: () -> Unit,
    onMemberScan: (String) -> Unit,
    requestMemberSearch: (String, Boolean) -> Unit,
    orderId: Long,
    onClearMember: () -> Unit,
    onCloseMemberPanel: () -> Unit,
    onMemberPanelClosed: () -> Unit,
    onMemberSelectedState: State<(OpenDeskMemberUiState) -> Unit>,
    context: Context,
    onTableNoInputChanged: (String) -> Unit,
    onPeopleCountChanged: (String) -> Unit,
    onRemarkChanged: (String) -> Unit,
    keywordState: MutableState<String>,
    searchActiveState: MutableState<Boolean>,
    rightPanelModeState: MutableState<OpenDeskRightPanelMode?>,
    memberListState: MutableState<List<OpenDeskMemberUiState>>,
    searchPendingState: MutableState<Boolean>,
) {
    // ARGB value; the 0xB3 alpha is 179/255, about 70% opaque.
    val dialogOverlayColor = Color(0xB3121119)
    // Portrait uses fixed sizes. Landscape is 1260 wide and takes its height from the caller.
    val dialogWidth = if (LocalComposeWindowMetrics.current.isPortrait) 700f else 1260f
    val dialogHeight = if (LocalComposeWindowMetrics.current.isPortrait) 1240f else middleDialogHeight
    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            isCancelable = true,
            overlayColor = dialogOverlayColor,
            cancelOnTouchOutside = false,
            widthDp = dialogWidth,
            heightDp = dialogHeight,
            cornerRadiusDp = 16f,
            dialogBackground = DialogBackground.ColorBackground(color = Color.White),
            usePlatformDefaultWidth = false,
        ),
    ) {
        val keyword = searchKeyword(keywordState)
        val showPanel = isSearchActive(searchActiveState)
        val finalTitle = title ?: stringResource(R.string.pos_open_table)
        // Keyed on the callback so that a new callback from the caller replaces the old one
        // captured here.
        val onClosePanelWithoutSelect = remember(onBackFromMergePrint) {
            {
                setRightPanelMode(rightPanelModeState, null)
                onBackFromMergePrint()
            }
        }
        val onOpenMemberHints = remember(onShowMemberScanHint) {
            {
                setRightPanelMode(rightPanelModeState, OpenDeskRightPanelMode.MemberScanHint)
                onShowMemberScanHint()
            }
        }
        // No key is needed because keywordState is the same state object on every recomposition.
        val onKeywordChange = remember {
            { value: String ->
                setSearchKeyword(keywordState, value)
            }
        }
        val onSearchClick = remember(requestMemberSearch) {
            {
                // The keyword is read from the state at click time, not captured, so this
                // remembered lambda still sends the latest text without being keyed on it. A
                // button search passes false for the empty-result hint; a scan passes true.
                requestMemberSearch(searchKeyword(keywordState), false)
            }
        }
        // Local search state is reset first and the panel goes back to the scan hint. Then member
        // info for this order is cleared from the customer display, and only then is the caller
        // told.
        val onClearCurrentEvent = remember(orderId, onClearMember) {
            {
                setSearchKeyword(keywordState, "")
                setMemberList(memberListState, emptyList())
                setSearchPending(searchPendingState, false)
                setRightPanelMode(rightPanelModeState, OpenDeskRightPanelMode.MemberScanHint)
                CustomerDisplayManager.clearMemberInfoIfVisible(orderId)
                onClearMember()
            }
        }
        val onClosePanel = remember(onCloseMemberPanel) {
            {
                setRightPanelMode(rightPanelModeState, null)
                onCloseMemberPanel()
            }
        }
        val onPanelClosed = remember(onMemberPanelClosed) {
            {
                setRightPanelMode(rightPanelModeState, null)
                onMemberPanelClosed()
            }
        }
        // Keyed on uiState because the new list is built from uiState.members, not from
        // memberListState. A stale key would rebuild selection from an old list.
        val onCheckboxClick = remember(uiState, onMemberSelectedState, context, orderId) {
            { member: OpenDeskMemberUiState ->
                // Only the picked member stays selected.
                val updatedMembers = uiState.members.map { item ->
                    item.copy(isSelected = item.id == member.id)
                }
                setMemberList(memberListState, updatedMembers)
                onMemberSelected(onMemberSelectedState).invoke(member)
                // The customer display is updated only after the selection has been stored and
                // reported.
                publishToCustomerDisplay(member, context, orderId)
            }
        }
        OpenDeskDialogContent(
            uiState,
            keyword,
            showPanel,
            onDismiss,
            onBack,
            finalTitle,
            onTableSelected,
            onMergePrint,
            onClosePanelWithoutSelect,
            onOpenMemberHints,
            onMemberScan,
            onKeywordChange,
            onSearchClick,
            onClearCurrentEvent,
            onClosePanel,
            onPanelClosed,
            onCheckboxClick,
            onTableNoInputChanged,
            onPeopleCountChanged,
            onRemarkChanged,
        )
    }
}
