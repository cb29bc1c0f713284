/*
 * Builds the open-table dialog for a desk: a header, a left form (guest count, member login,
 * server, remarks), a right panel whose content follows a mode, and a bottom submit button.
 * OpenDeskDialog owns the local state (member keyword, member candidates, panel-mode override,
 * search flag) and passes the MutableState objects down to OpenDeskDialogFrame. The frame turns
 * them into click handlers, and OpenDeskDialogContent places those handlers by position into the
 * form and the right panel. A hardware-scanner listener, registered for the dialog's lifetime, and
 * the form's search action both feed one member lookup, which selects a match and switches the
 * right panel to the member list. The caller's state object is not modified; what is drawn is a
 * copy whose panel mode and member list may be overridden locally, and preview functions at the
 * end render the content with sample data.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskRemarkTagUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskStaffUiState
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
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskRightPanelMode
import kotlinx.coroutines.launch
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskTableUiState
import com.selvero.xyxpos.pos.member.publishToCustomerDisplay
import com.hjq.toast.Toaster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import com.selvero.xyxpos.core.ui.icon.CoreQuantityActionIcon
import androidx.compose.material3.LinearProgressIndicator
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed as gridItemsIndexed
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import androidx.compose.foundation.layout.FlowRow
import com.selvero.xyxpos.core.data.order.OrderProcessDescriptionPolicy
import com.selvero.xyxpos.core.ui.widght.CoreRemarkFieldStyle
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

// Sample members, staff and remark tags for previewing the open-desk dialog.
private val openDeskPreviewMembers = listOf(
    OpenDeskMemberUiState(
        name = "王小美",
        level = "钻石会员",
        levelColor = Color(0xFFE38B22),
        statusText = "已到店",
        statusColor = Color(0xFF13A86B),
        codeLabel = "会员号",
        codeValue = "NO. 20240518001",
        phoneLabel = "手机号",
        phoneValue = "138 0013 8000"
    ),
    OpenDeskMemberUiState(
        name = "陈志豪",
        level = "金卡会员",
        levelColor = Color(0xFFFF7A1A),
        statusText = "可登录",
        statusColor = Color(0xFFFF7A1A),
        codeLabel = "会员号",
        codeValue = "NO. 20240518002",
        phoneLabel = "手机号",
        phoneValue = "136 8821 0001"
    ),
    OpenDeskMemberUiState(
        name = "林依",
        level = "普通会员",
        levelColor = Color(0xFF5785FF),
        statusText = "可登录",
        statusColor = Color(0xFF5785FF),
        codeLabel = "会员号",
        codeValue = "NO. 20240518003",
        phoneLabel = "手机号",
        phoneValue = "135 9920 1123"
    )
)

/**
 * Preview staff; only the first entry is built with selected set to true, so previews show both
 * selected and unselected cards.
 */
private val openDeskPreviewStaffs = listOf(
    OpenDeskStaffUiState("Amy", "服务员", "A", Color(0xFFFF8A4A), selected = true),
    OpenDeskStaffUiState("Bobby", "领班", "B", Color(0xFF5E8BFF)),
    OpenDeskStaffUiState("Cindy", "服务员", "C", Color(0xFF46B58B)),
    OpenDeskStaffUiState("Dora", "服务员", "D", Color(0xFF7F6CFF))
)

/**
 * Preview remark tags; two entries pass an extra true argument, and the selected tags are what the
 * form joins into its remarks value.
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
 * Action string the backspace key sends to onGuestCountInput; it is public, so code outside this
 * file can compare incoming input against it.
 */
const val OPEN_DESK_GUEST_COUNT_BACKSPACE: String = "BACKSPACE"

/**
 * Action string the clear key sends to onGuestCountInput; digit keys send their digit instead.
 */
const val OPEN_DESK_GUEST_COUNT_CLEAR: String = "CLEAR"

/**
 * Tag for scanner log lines; the log calls in this file pass the same text literally rather than
 * this constant.
 */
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
        OpenDeskGuestKeyboardKey(OPEN_DESK_GUEST_COUNT_BACKSPACE, "", isBackspace = true)
    )
)

/**
 * Entry composable: keeps local member-search and panel-mode state, listens to the scanner while
 * in composition and shows the dialog. The bottom button calls onConfirm. onGuestCountInput
 * receives "+" and "-" from the count buttons and digits, CLEAR or BACKSPACE from the keypad.
 * deskId is used as the order id for the customer display and as a remember key of the lookup
 * handler. Dismissal is ignored while state.isSubmitting is true.
 */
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
    onRemarkTagToggle: (String) -> Unit = {},
    onGuestCountInput: (String) -> Unit = {}
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Text typed into the member login field; its MutableState goes down as keywordState, so the
    // frame writes it and the search reads it.
    val memberKeyboardInputState = remember { mutableStateOf("") }
    var memberKeyboardInput by memberKeyboardInputState
    // Local member candidates, seeded from the first state.members; shared with the frame as
    // memberListState, where picking a member or clearing the member writes it.
    val memberCandidatesState = remember { mutableStateOf(state.members) }
    var memberCandidates by memberCandidatesState
    // Marks the local list as the one to show; it starts true only when the first state already
    // had members, and a successful lookup sets it.
    var memberListInitialized by remember { mutableStateOf(state.members.isNotEmpty()) }
    // True while a lookup runs; shared as searchPendingState, and the clear-member action resets
    // it.
    val isEditorSearchingState = remember { mutableStateOf(false) }
    var isEditorSearching by isEditorSearchingState
    // When non-null this replaces state.rightPanelMode; form actions write it through
    // rightPanelModeState, and null falls back to the caller's mode.
    val rightPanelModeOverrideState = remember { mutableStateOf<OpenDeskRightPanelMode?>(null) }
    var rightPanelModeOverride by rightPanelModeOverrideState
    // Holds the keyword of the lookup in progress and is reset to null after a match.
    var memberSearchSourceHint by remember { mutableStateOf<String?>(null) }
    // These State wrappers let long-lived lambdas (the scanner listener and the remembered lookup
    // handler) read the newest state and callback without being rebuilt.
    val currentState = rememberUpdatedState(state)
    val currentOnMemberSelectionChange = rememberUpdatedState(onMemberSelectionChange)
    // Looks up a scanned or typed member keyword and selects the matching member
    val openDeskMemberScanHandler: (String, Boolean) -> Unit =
        remember(coroutineScope, context, currentOnMemberSelectionChange, deskId) {
            { normalized, fromScan ->
                coroutineScope.launch {
                    // The hint and the searching flag are set before matching, so they are visible
                    // while the coroutine runs.
                    memberSearchSourceHint = normalized
                    isEditorSearching = true
                    CoreLogger.i(
                        "mOpenDeskScan",
                        if (fromScan) "扫码：${normalized}" else "手输回车：${normalized}"
                    )
                    // Uses the local candidates once they are initialized and non-empty, and
                    // otherwise the caller's current members; for example, after a clear empties
                    // the candidates, the lookup searches currentState.value.members.
                    val currentList = memberCandidates.takeIf { memberListInitialized && it.isNotEmpty() }
                        ?: currentState.value.members
                    // A member matches when the keyword equals its code value, its id as text, its
                    // phone value or its name exactly; there is no trimming or partial match, so
                    // "1001" matches a member with id 1001 but not a code that merely contains it.
                    val matcher: (OpenDeskMemberUiState) -> Boolean = { member ->
                        member.codeValue == normalized ||
                                member.id?.toString() == normalized ||
                                member.phoneValue == normalized ||
                                member.name == normalized
                    }
                    // Only the first match in list order is used, even when several members match.
                    val target = currentList.firstOrNull(matcher)
                    // No match: the searching flag is cleared, a short toast is shown and the
                    // typed keyword is emptied; the panel mode and candidates stay as they were.
                    if (target == null) {
                        isEditorSearching = false
                        Toast.makeText(context, "未找到匹配会员", Toast.LENGTH_SHORT).show()
                        memberKeyboardInput = ""
                        return@launch
                    }
                    // The searched list is stored and marked initialized before the panel
                    // switches, so resolvedMembers keeps showing that list afterwards.
                    memberCandidates = currentList
                    memberListInitialized = true
                    isEditorSearching = false
                    // Forcing the member-list mode shows the list the match came from, whatever
                    // mode the caller's state holds.
                    rightPanelModeOverride = OpenDeskRightPanelMode.MemberList
                    // The match goes out through the newest selection callback; this path does not
                    // change the selected flags inside the candidate list.
                    currentOnMemberSelectionChange.value.invoke(target)
                    memberSearchSourceHint = null
                    memberKeyboardInput = ""
                }
            }
        }
    // Wrapped so the scanner listener and the frame's search callback always call the newest
    // handler, even after a change in the remember keys builds a new one.
    val currentOpenDeskMemberScanHandler = rememberUpdatedState(openDeskMemberScanHandler)

    // Keyed on Unit, so one listener is added when the dialog enters composition and removed when
    // it leaves; everything it needs is read through State wrappers so it never uses stale values.
    DisposableEffect(Unit) {
        val listener = CoreScannerInputManager.Listener { raw ->
            if (!currentState.value.isSubmitting) {
                handleScanResult(context, currentState, currentOpenDeskMemberScanHandler, raw)
            }
        }
        CoreScannerInputManager.addListener(listener)
        CoreLogger.i("mOpenDeskScan", "开桌会员扫码监听已启动")
        onDispose {
            CoreScannerInputManager.removeListener(listener)
            CoreLogger.i("mOpenDeskScan", "开桌会员扫码监听已停止")
        }
    }
    // The local override wins: an override of StaffList with a state mode of GuestCountKeyboard
    // shows the staff list, while a null override shows the caller's mode.
    val resolvedRightPanelMode = rightPanelModeOverride ?: state.rightPanelMode
    // Once initialized, a non-empty local list is shown even if state.members changes later.
    val resolvedMembers = if (memberListInitialized && memberCandidates.isNotEmpty()) memberCandidates else state.members
    // Only the panel mode and the member list are replaced; every other field comes from the
    // caller's state.
    val resolvedState = state.copy(
        rightPanelMode = resolvedRightPanelMode,
        members = resolvedMembers
    )
    // Both this outer dialog and the frame's own dismiss handler ignore dismissal while
    // submitting.
    AutoSizeDialog(
        onDismiss = {
            if (!state.isSubmitting) {
                onDismiss()
            }
        }
    ) {
        // Callbacks are remapped here: the confirm action becomes onBack (the bottom button),
        // guest-count input goes in as onMemberScan, and the staff, remark and guest fields reach
        // their final panel modes through onCloseMemberPanel, onMemberPanelClosed and
        // onBackFromMergePrint. The table and merge-print callbacks do nothing. searchActiveState
        // is a new state set to true, so the right panel starts without its progress bar.
        OpenDeskDialogFrame(
            onDismiss = { if (!state.isSubmitting) onDismiss() },
            middleDialogHeight = dialogHeightDp,
            uiState = resolvedState,
            onBack = onConfirm,
            title = title,
            preMemberContent = preMemberContent,
            onTableSelected = { _, _ -> },
            onMergePrint = { _, _ -> },
            onBackFromMergePrint = { rightPanelModeOverride = OpenDeskRightPanelMode.GuestCountKeyboard },
            onShowMemberScanHint = onMemberButtonClick,
            onMemberScan = onGuestCountInput,
            requestMemberSearch = { keyword, fromScan -> currentOpenDeskMemberScanHandler.value.invoke(keyword, fromScan) },
            orderId = deskId,
            onClearMember = onMemberClearClick,
            onCloseMemberPanel = { rightPanelModeOverride = OpenDeskRightPanelMode.StaffList },
            onMemberPanelClosed = { rightPanelModeOverride = OpenDeskRightPanelMode.RemarkEditor },
            onMemberSelectedState = currentOnMemberSelectionChange,
            context = context,
            onTableNoInputChanged = {},
            onPeopleCountChanged = {},
            onRemarkChanged = onRemarkTextChange,
            keywordState = memberKeyboardInputState,
            searchActiveState = remember { mutableStateOf(true) },
            rightPanelModeState = rightPanelModeOverrideState,
            memberListState = memberCandidatesState,
            searchPendingState = isEditorSearchingState,
            onStaffSelected = onStaffSelectionChange,
            onRemarkTagSelected = onRemarkTagSelectionChange,
        )
    }
}

/**
 * Reads the current keyword; when this is read during composition, the caller recomposes as the
 * keyword changes.
 */
private fun searchKeyword(state: MutableState<String>): String = state.value

/**
 * Reads the current member list from its state holder.
 */
private fun memberList(state: MutableState<List<OpenDeskMemberUiState>>): List<OpenDeskMemberUiState> = state.value

/**
 * Reads whether a member search is still running.
 */
private fun isSearchPending(isSearchPending: MutableState<Boolean>): Boolean = isSearchPending.value

/**
 * Writes the pending flag; it is internal, so other files in the module can drive it.
 */
internal fun setSearchPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads whether the right panel is active; a false value makes the panel draw its progress bar.
 */
private fun isSearchActive(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the active flag that isSearchActive reads.
 */
internal fun setSearchActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads the local panel-mode override; null means the caller's mode is used.
 */
private fun rightPanelMode(state: MutableState<OpenDeskRightPanelMode?>): OpenDeskRightPanelMode? = state.value

/**
 * Returns the member search job currently held, or null when none has been stored.
 */
internal fun searchJob(state: MutableState<Job?>): Job? = state.value

/**
 * Starts a member search for a typed or scanned keyword: it trims the keyword, ignores blanks,
 * cancels any earlier job held in searchJobState and stores the new job. The other states go to
 * requestMemberSearch, which gets the pending flag, result list, active flag, panel override,
 * keyword and the latest selection callback. For example, " 138 " is searched as "138", while "
 * " starts nothing and leaves an earlier job running.
 */
private fun handleKeywordSearch(
    scope: CoroutineScope,
    searchJobState: MutableState<Job?>,
    context: Context,
    orderId: Long,
    memberList: MutableState<List<OpenDeskMemberUiState>>,
    isSearchPending: MutableState<Boolean>,
    isSearchActive: MutableState<Boolean>,
    rightPanelMode: MutableState<OpenDeskRightPanelMode?>,
    memberSearchKeyword: MutableState<String>,
    onMemberSelected: State<(OpenDeskMemberUiState) -> Unit>,
    rawKeyword: String,
    fallbackHintWhenEmpty: Boolean,
) {
    val keywordValue = rawKeyword.trim()
    if (keywordValue.isBlank()) return
    // A new search replaces the one still running.
    searchJob(searchJobState)?.cancel()
    // The new job is stored at once, so a later call can cancel it before it finishes.
    setSearchJob(searchJobState, scope.launchIsolated {
        // A scan (fallbackHintWhenEmpty) logs the single match in directly; the order id is the
        // customer display owner token.
        requestMemberSearch(
            autoLogin = fallbackHintWhenEmpty,
            keyword = keywordValue,
            context = context,
            customerDisplayOwnerToken = orderId,
            memberSearchLoading = isSearchPending,
            memberResults = memberList,
            memberResultsLoaded = isSearchActive,
            memberPanelModeOverride = rightPanelMode,
            memberSearchKeyword = memberSearchKeyword,
            latestOnSelectMember = onMemberSelected,
        )
    })
}

/**
 * The scanner listener calls this for each raw scan while no submit is running. It logs only the
 * length of the value, refuses the scan when a member is already signed in, and otherwise passes
 * the raw value to the current lookup handler.
 */
private fun handleScanResult(
    context: Context,
    uiState: State<OpenDeskDialogUiState>,
    onMemberSearch: State<(String, Boolean) -> Unit>,
    keyword: String,
) {
    val scanValue = keyword
    CoreLogger.i("mOpenDeskScan", "收到开桌会员扫码结果 length=${scanValue.length}")
    // A scan only searches while no member is signed in yet.
    if (uiState.value.memberId != null) {
        Toaster.show(context.getString(R.string.pos_member_already_signed_in_sign_out_first))
        return
    }
    // true marks the call as a scan; in OpenDeskDialog's handler this only changes the log line.
    onMemberSearch.value.invoke(scanValue, true)
}

/**
 * Hosts the content in BaseDialog at a size that depends on orientation, and turns the shared
 * MutableStates into the click handlers the content needs. Each panel handler first clears the
 * local override to null and then calls the caller's callback; in OpenDeskDialog that callback
 * sets the final mode. Picking a member rewrites the candidate list so that only the picked member
 * is selected, then notifies the caller and the customer display.
 */
@Composable
private fun OpenDeskDialogFrame(
    onDismiss: () -> Unit,
    middleDialogHeight: Float,
    uiState: OpenDeskDialogUiState,
    onBack: () -> Unit,
    title: String?,
    preMemberContent: (@Composable () -> Unit)?,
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
    onStaffSelected: (OpenDeskStaffUiState) -> Unit,
    onRemarkTagSelected: (OpenDeskRemarkTagUiState) -> Unit,
) {
    val dialogOverlayColor = Color(0xB3121119)
    // Portrait uses a fixed 700 by 1240 size; landscape is 1260 wide and takes its height from
    // middleDialogHeight, which is 813 by default.
    val dialogWidth = if (LocalComposeWindowMetrics.current.isPortrait) 700f else 1260f
    val dialogHeight = if (LocalComposeWindowMetrics.current.isPortrait) 1240f else middleDialogHeight
    // Back press dismisses through onDismiss, which OpenDeskDialog guards while submitting; taps
    // outside the dialog never dismiss it.
    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            dismissOnBackPress = true,
            scrimColor = dialogOverlayColor,
            dismissOnClickOutside = false,
            widthDp = dialogWidth,
            heightDp = dialogHeight,
            cornerRadiusDp = 16f,
            background = DialogBackground.ColorBackground(color = Color.White),
        ),
    ) {
        // Both values are read during composition, so the content recomposes when the keyword or
        // the active flag changes.
        val keyword = searchKeyword(keywordState)
        val showPanel = isSearchActive(searchActiveState)
        val finalTitle = title ?: stringResource(R.string.pos_open_table)
        // Clears the override and then lets the caller set the next mode; with OpenDeskDialog's
        // callback the panel ends on the guest-count keypad.
        val onClosePanelWithoutSelect = remember(onBackFromMergePrint) {
            {
                setRightPanelMode(rightPanelModeState, null)
                onBackFromMergePrint()
            }
        }
        // Shows the scan-hint panel first, then runs the caller's member-button action.
        val onOpenMemberHints = remember(onShowMemberScanHint) {
            {
                setRightPanelMode(rightPanelModeState, OpenDeskRightPanelMode.MemberScanHint)
                onShowMemberScanHint()
            }
        }
        // Only stores typed text in the shared keyword state; it never starts a search.
        val onKeywordChange = remember {
            { value: String ->
                setSearchKeyword(keywordState, value)
            }
        }
        // The keyword is read at click time, not at composition, so the search uses the latest
        // typed text; false marks it as typed input.
        val onSearchClick = remember(requestMemberSearch) {
            {
                requestMemberSearch(searchKeyword(keywordState), false)
            }
        }
        // Resets the member state locally: the keyword, list and pending flag are cleared and the
        // panel returns to the scan hint. The customer display's member info is then cleared for
        // this order before the caller's clear callback runs. The empty list makes OpenDeskDialog
        // fall back to state.members.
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
        // Clears the override and lets the caller choose the mode; OpenDeskDialog's callback shows
        // the staff list.
        val onClosePanel = remember(onCloseMemberPanel) {
            {
                setRightPanelMode(rightPanelModeState, null)
                onCloseMemberPanel()
            }
        }
        // Same pattern for the remarks field; OpenDeskDialog's callback shows the remark editor.
        val onPanelClosed = remember(onMemberPanelClosed) {
            {
                setRightPanelMode(rightPanelModeState, null)
                onMemberPanelClosed()
            }
        }
        // Keyed on uiState, so it is rebuilt whenever the displayed members change and always maps
        // over the list currently on screen.
        val onCheckboxClick = remember(uiState, onMemberSelectedState, context, orderId) {
            { member: OpenDeskMemberUiState ->
                // Only the picked member stays selected.
                val updatedMembers = uiState.members.map { item ->
                    item.copy(selected = item.id == member.id)
                }
                // The reselected list is written back to the candidates first, then the caller is
                // notified and the member is published to the customer display under this order
                // id.
                setMemberList(memberListState, updatedMembers)
                onMemberSelectedState.value.invoke(member)
                member.publishToCustomerDisplay(context, orderId)
            }
        }
        // Arguments are positional, and many slots carry a different role than their parameter
        // names suggest: the keyword fills formKey, the title fills submitText, guest-count input
        // fills onTextChange, the keyword setter fills onRemarkChange, and the clear, staff and
        // remark handlers fill onCustomerPick, onClearAll and onConfirmDraft. Reordering either
        // list changes which action each control runs.
        OpenDeskDialogContent(
            uiState,
            keyword,
            showPanel,
            onDismiss,
            onBack,
            finalTitle,
            null,
            preMemberContent ?: {},
            onClosePanelWithoutSelect,
            onOpenMemberHints,
            onMemberScan,
            onKeywordChange,
            onSearchClick,
            onClearCurrentEvent,
            onClosePanel,
            onPanelClosed,
            onCheckboxClick,
            onStaffSelected,
            onRemarkTagSelected,
            onRemarkChanged,
        )
    }
}

/**
 * Lays out the header, the form and right panel, and the bottom submit button. Parameters are
 * forwarded by position into OpenDeskFormPanel and OpenDeskRightPanel, so each one's role is set
 * by its place in those calls rather than by its name. onTextChange reaches both the form's count
 * buttons and the right panel's keypad, so both feed the same guest-count input.
 */
@Composable
private fun OpenDeskDialogContent(
    state: OpenDeskDialogUiState,
    formKey: String,
    showRightPanel: Boolean,
    onClose: () -> Unit,
    onSubmit: () -> Unit,
    submitText: String,
    titleAction: (@Composable () -> Unit)?,
    formSlot: @Composable () -> Unit,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    onTextChange: (String) -> Unit,
    onRemarkChange: (String) -> Unit,
    onSearch: () -> Unit,
    onCustomerPick: () -> Unit,
    onClearAll: () -> Unit,
    onConfirmDraft: () -> Unit,
    onMemberSelected: (OpenDeskMemberUiState) -> Unit,
    onStaffSelected: (OpenDeskStaffUiState) -> Unit,
    onRemarkTagSelected: (OpenDeskRemarkTagUiState) -> Unit,
    onRemarkInput: (String) -> Unit,
) {
    // 中文注释：开台弹窗的自适应结构。
    // 横屏：
    // - 保持顶部标题栏和底部大按钮
    // - 中间内容横向排布。
    //
    // 竖屏：
    // - 标题区固定在顶部并自适应宽度
    // - 表单和右侧面板整体按纵向排布
    // - 底部大按钮依然固定。
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(93.sdp)
                .padding(horizontal = 40.sdp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The header shows state.title, not submitText; a blank title falls back to the
            // open-table string.
            Text(
                text = state.title.ifBlank { stringResource(R.string.pos_open_table) },
                color = Color(0xFF19191C),
                fontSize = 30.ssp,
                fontWeight = FontWeight.SemiBold,
            )
            // The table info and its spacer appear only when the info is non-blank.
            if (state.tableInfo.isNotBlank()) {
                Spacer(modifier = Modifier.width(28.sdp))
                Text(
                    text = state.tableInfo,
                    color = Color(0xFF414752),
                    fontSize = 30.ssp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // Both callers in this file pass null for titleAction, so this slot stays empty for
            // them.
            titleAction?.let {
                Spacer(modifier = Modifier.width(40.sdp))
                it()
            }
            // The weight pushes the close button to the right edge, and the offset moves it
            // further right and up toward the corner.
            Spacer(modifier = Modifier.weight(1f))
            CoreDialogCloseButton(
                onClose,
                modifier = Modifier.offset(32.sdp, (-14.5f).sdp)
            )
        }
        Box(modifier = Modifier
            .fillMaxWidth()
            .height(1.sdp)
            .background(Color(0xFFEDEEF3)))
        val uiMetrics = LocalComposeWindowMetrics.current
        // 竖屏下开台弹窗改为单列可滚动。
        val isPortraitLayout = uiMetrics.isPortrait
        // Both panels are emitted together, so the same pair can go into the portrait Column or
        // the landscape Row.
        val formContent: @Composable () -> Unit = {
            OpenDeskFormPanel(
                state,
                formKey,
                formSlot,
                onPrimary,
                onSecondary,
                onTextChange,
                onRemarkChange,
                onSearch,
                onCustomerPick,
                onClearAll,
                onConfirmDraft,
            )
            OpenDeskRightPanel(
                state,
                showRightPanel,
                onTextChange,
                onMemberSelected,
                onStaffSelected,
                onRemarkTagSelected,
                onRemarkInput,
            )
        }
        // Portrait stacks the form over the panel in a vertically scrolling column; landscape puts
        // them side by side. In both, weight(1f) gives them the height left between the header and
        // the button.
        if (isPortraitLayout) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 40.sdp, vertical = 24.sdp),
                verticalArrangement = Arrangement.spacedBy(40.sdp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                formContent()
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 40.sdp, vertical = 40.sdp),
                horizontalArrangement = Arrangement.spacedBy(40.sdp),
                verticalAlignment = Alignment.Top,
            ) {
                formContent()
            }
        }
        // The submit button stays below the middle area in both layouts; while submitting it is
        // not clickable and is drawn in a lighter color.
        Surface(
            modifier = Modifier
                .padding(horizontal = 40.sdp)
                .fillMaxWidth()
                .height(80.sdp)
                .clickable(
                    enabled = !state.isSubmitting,
                    onClick = onSubmit,
                ),
            shape = RoundedCornerShape(40.sdp),
            color = if (state.isSubmitting) Color(0xFFFFA370) else Color(0xFFFF5C00),
        ) {
            Box(
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = submitText,
                    color = Color.White,
                    fontSize = 24.ssp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        Spacer(modifier = Modifier.height(40.sdp))
    }
}

// Form panel of the open-desk dialog: guest count, member login, service staff and remark fields.
@Composable
private fun OpenDeskFormPanel(
    state: OpenDeskDialogUiState,
    memberInput: String,
    extraContent: (@Composable () -> Unit)?,
    onGuestFieldClick: () -> Unit,
    onMemberLoginClick: () -> Unit,
    onGuestCountChange: (String) -> Unit,
    onMemberInputChange: (String) -> Unit,
    onMemberSubmit: () -> Unit,
    onMemberClear: () -> Unit,
    onServiceStaffClick: () -> Unit,
    onRemarkClick: () -> Unit,
) {
    // Attached to the member text field, so a tap anywhere on the member card can focus it.
    val memberFocusRequester = remember { FocusRequester() }
    val softwareKeyboardController = LocalSoftwareKeyboardController.current

    // Fixed width of 600 units; in landscape the column sits to the left of the right panel.
    Column(
        modifier = Modifier.width(sdp(600)),
        verticalArrangement = Arrangement.spacedBy(sdp(28)),
        horizontalAlignment = Alignment.Start,
    ) {
        OpenDeskFieldCard(onClick = onGuestFieldClick) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = sdp(28), vertical = sdp(26)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = stringResource(R.string.pos_number_of_people_dining),
                    color = Color(0xFF31333A),
                    fontSize = ssp(20),
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    text = "*",
                    color = Color(0xFFFF5C00),
                    fontSize = ssp(20),
                )
                Spacer(modifier = Modifier.weight(1f))
                // The minus button sends "-" and the plus button "+" through onGuestCountChange,
                // the same callback the keypad uses for digits, CLEAR and BACKSPACE; the first
                // button gets enabled set to false for its icon.
                OpenDeskCountButton(
                    enabled = false,
                    onClick = { onGuestCountChange("-") },
                )
                Spacer(modifier = Modifier.width(sdp(20)))
                // Shows state.guestCount as given; the count itself is kept by the caller.
                Text(
                    text = state.guestCount,
                    color = Color(0xFF19191C),
                    fontSize = ssp(30),
                    fontWeight = FontWeight.Medium,
                )
                Spacer(modifier = Modifier.width(sdp(20)))
                OpenDeskCountButton(
                    enabled = true,
                    onClick = { onGuestCountChange("+") },
                )
            }
        }

        // Caller-supplied content between the guest count and the member login; OpenDeskDialog
        // passes preMemberContent or an empty slot.
        extraContent?.invoke()

        // The card's click first switches the right panel to the scan hint through the frame, and
        // only then focuses the input.
        OpenDeskFieldCard(
            onClick = {
                onMemberLoginClick()
                // Focus the member input and raise the keyboard while no member is logged in
                if (state.memberLoginValue.isBlank()) {
                    // The requester is attached only to the text field, which exists only while
                    // memberLoginValue is blank, so focus is requested only in that case.
                    memberFocusRequester.requestFocus()
                    softwareKeyboardController?.show()
                }
            },
        ) {
            OpenDeskMemberLoginContent(
                state,
                memberInput,
                onMemberInputChange,
                memberFocusRequester,
                onMemberSubmit,
                onMemberClear,
            )
        }

        // Shows the chosen server or a prompt; a tap opens the staff list on the right.
        OpenDeskSelectionField(
            label = stringResource(com.selvero.xyxpos.core.R.string.core_common_server),
            value = state.serviceStaffValue.ifBlank { stringResource(R.string.pos_select_waiter) },
            onClick = onServiceStaffClick,
        )

        // Example: tags A (selected), B and C (selected) give "A、C"; with none selected the remark
        // value is shown, and if that is blank as well, the prompt string.
        val selectedRemarks = state.remarkTags.filter { it.selected }.joinToString("、") { it.label }
        OpenDeskSelectionField(
            label = state.remarkLabel.ifBlank { stringResource(R.string.pos_table_remarks) },
            value = selectedRemarks.ifBlank {
                state.remarkValue.ifBlank {
                    stringResource(R.string.pos_please_select_table_remarks)
                }
            },
            onClick = onRemarkClick,
        )
    }
}

// Member login row of the form panel: an input with a search action while no member is
// logged in, otherwise the logged-in member with an exit action.
@Composable
private fun OpenDeskMemberLoginContent(
    state: OpenDeskDialogUiState,
    memberLoginInput: String,
    onMemberLoginInputChange: (String) -> Unit,
    focusRequester: FocusRequester,
    onSearchMember: () -> Unit,
    onExitMember: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = sdp(28), vertical = sdp(30)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed-width label whose text shrinks from 20 to 16 to stay on one line.
        CoreAutoSizeText(
            stringResource(CoreR.string.core_common_member_login),
            Modifier.width(sdp(128)),
            Color(0xFF31333A),
            ssp(20),
            ssp(16),
            maxLines = 1,
        )
        Spacer(Modifier.width(sdp(16)))
        // The branch depends on memberLoginValue, not on the typed text; a non-blank value means a
        // member is logged in and the input is replaced by that text.
        if (state.memberLoginValue.isBlank()) {
            CoreManagedBasicTextField(
                memberLoginInput,
                onMemberLoginInputChange,
                Modifier
                    .weight(1f)
                    .focusRequester(focusRequester),
                singleLine = true,
                textStyle = TextStyle(
                    color = Color(0xFF31333A),
                    fontSize = ssp(20),
                    fontWeight = FontWeight.Medium,
                ),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder shows only while the field is empty, drawn beneath the
                        // inner text field in the same box.
                        if (memberLoginInput.isBlank()) {
                            // A blank placeholder in the state falls back to the
                            // phone-or-member-number prompt.
                            val placeholder = state.memberLoginPlaceholder.ifBlank {
                                stringResource(R.string.pos_enter_phone_member_no)
                            }
                            CoreAutoSizeText(
                                placeholder,
                                color = Color(0xFFB1B6C2),
                                maxFontSize = ssp(20),
                                minFontSize = ssp(16),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        innerTextField()
                    }
                },
            )
            Spacer(Modifier.width(sdp(12)))
            // Thin vertical divider between the input and the search action.
            Box(
                Modifier
                    .width(sdp(1))
                    .height(sdp(40))
                    .background(Color(0xFFFF8A4A))
            )
            Spacer(Modifier.width(sdp(12)))
            // Search runs the frame's search handler with the keyword as it is at click time.
            OpenDeskMemberActionButton(stringResource(CoreR.string.core_common_search), onSearchMember)
        } else {
            // The logged-in member text is cut with an ellipsis on one line, and the exit action
            // runs the frame's clear handler.
            Text(
                text = state.memberLoginValue,
                modifier = Modifier.weight(1f),
                color = Color(0xFF4B4F59),
                fontSize = ssp(20),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.width(sdp(16)))
            OpenDeskMemberActionButton(stringResource(CoreR.string.core_common_exit), onExitMember)
        }
    }
}

/**
 * Shared field container, 100 units high with a rounded light background; the card is clickable
 * only when onClick is given.
 */
@Composable
private fun OpenDeskFieldCard(
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(sdp(100))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(sdp(14)),
        color = Color(0xFFF9FAFB),
    ) {
        content()
    }
}

/**
 * A 48-unit square button with a border; the icon receives the enabled flag, and the form passes
 * false for the minus button and true for plus.
 */
@Composable
private fun OpenDeskCountButton(enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier =
            Modifier
                .size(sdp(48))
                .clip(RoundedCornerShape(sdp(12)))
                .background(Color.White)
                .border(
                    BorderStroke(sdp(1), Color(0xFFE6E9F0)),
                    RoundedCornerShape(sdp(12)),
                ).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        CoreQuantityActionIcon(
            enabled,
            Modifier.size(sdp(28)),
            Color(0xFF8C95A6),
        )
    }
}

/**
 * Field card with a label on the left, a one-line ellipsized value pushed to the right and a
 * trailing arrow; a tap anywhere on the card calls onClick.
 */
@Composable
private fun OpenDeskSelectionField(
    label: String,
    value: String,
    onClick: () -> Unit,
) {
    OpenDeskFieldCard(onClick = onClick) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = sdp(28), vertical = sdp(36)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                color = Color(0xFF31333A),
                fontSize = ssp(20),
            )
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = value,
                color = Color(0xFF8F96A5),
                fontSize = ssp(20),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(modifier = Modifier.width(sdp(8)))
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(sdp(22)),
                tint = Color(0xFFB5BCC8),
            )
        }
    }
}

/**
 * Sizes the right panel by orientation and mode, then forwards to the content overload. The width
 * is 600 in portrait and 540 in landscape, and the height is 460 for the keypad and 520 for the
 * other modes. The member and staff callbacks are wrapped in casts because the content overload
 * takes (Any) -> Unit.
 */
@Composable
private fun OpenDeskRightPanel(
    state: OpenDeskDialogUiState,
    enabled: Boolean,
    onInput: (String) -> Unit,
    onMemberSelected: (OpenDeskMemberUiState) -> Unit,
    onStaffSelected: (OpenDeskStaffUiState) -> Unit,
    onRemarkTagSelected: (OpenDeskRemarkTagUiState) -> Unit,
    onRemarkChanged: (String) -> Unit,
) {
    val isKeypadMode = state.rightPanelMode == OpenDeskRightPanelMode.GuestCountKeyboard
    val widthPortrait = 600
    val widthLandscape = 540
    val heightKeypad = 460
    val heightOthers = 520
    val window = LocalComposeWindowMetrics.current
    Surface(
        modifier =
            Modifier
                .width(sdp(if (window.isPortrait) widthPortrait else widthLandscape))
                .height(sdp(if (isKeypadMode) heightKeypad else heightOthers)),
        shape = RoundedCornerShape(sdp(14)),
        // The guest-count keypad draws its own background, so the panel stays transparent there.
        color = if (isKeypadMode) Color.Transparent else Color(0xFFF9FAFB),
    ) {
        // Callbacks pass through unchanged, so the content decides which ones apply in each mode.
        // A disabled panel shows the loading bar over its content.
        OpenDeskRightPanel(
            state = state,
            onGuestCountInput = onInput,
            showProgress = !enabled,
            onMemberSelected = { member -> onMemberSelected(member as OpenDeskMemberUiState) },
            onStaffSelected = { staff -> onStaffSelected(staff as OpenDeskStaffUiState) },
            onRemarkTagSelected = onRemarkTagSelected,
            onCustomRemarkChanged = onRemarkChanged,
        )
    }
}

// Right-hand panel of the open-desk dialog: shows the panel chosen by the state's
// right panel mode, with a thin progress bar over the top while loading.
@Composable
private fun OpenDeskRightPanel(
    state: OpenDeskDialogUiState,
    onGuestCountInput: (String) -> Unit,
    showProgress: Boolean,
    onMemberSelected: (Any) -> Unit,
    onStaffSelected: (Any) -> Unit,
    onRemarkTagSelected: (OpenDeskRemarkTagUiState) -> Unit,
    onCustomRemarkChanged: (String) -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Exactly one panel is composed for the current mode; the member list uses state.members,
        // which OpenDeskDialog has already replaced with its local candidates when they apply.
        when (state.rightPanelMode) {
            OpenDeskRightPanelMode.GuestCountKeyboard -> {
                // Each key sends its action string to onGuestCountInput.
                OpenDeskGuestKeyboardPanel(onGuestCountInput)
            }

            OpenDeskRightPanelMode.MemberScanHint -> {
                // Each of the three texts falls back to a string resource when the state's value
                // is blank.
                OpenDeskMemberScanPanel(
                    state.memberScanTitle.ifBlank { stringResource(R.string.pos_scan_customer_member_code) },
                    state.memberScanSubtitle.ifBlank { stringResource(R.string.pos_sign_in_instantly) },
                    state.memberScanFooter.ifBlank { stringResource(R.string.pos_scanner_or_built_in_scan_module) },
                )
            }

            OpenDeskRightPanelMode.MemberList -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = sdp(24), top = sdp(24), end = sdp(39)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = stringResource(R.string.pos_member_3),
                        color = Color(0XFF364153),
                        fontSize = ssp(20),
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(modifier = Modifier.height(sdp(20)))
                    // The weight gives the list the height left below the title, so the list
                    // scrolls inside the panel.
                    OpenDeskMemberListPanel(
                        Modifier.weight(1f),
                        state.members,
                        onMemberSelected,
                    )
                }
            }

            OpenDeskRightPanelMode.StaffList -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(sdp(24)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = stringResource(com.selvero.xyxpos.core.R.string.core_common_server),
                        color = Color(0XFF364153),
                        fontSize = ssp(20),
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(modifier = Modifier.height(sdp(20)))
                    // Staff are shown in a two-column grid, and taps go to the caller's staff
                    // callback.
                    OpenDeskStaffListPanel(
                        Modifier.weight(1f),
                        state.staffs,
                        onStaffSelected,
                    )
                }
            }

            OpenDeskRightPanelMode.RemarkEditor -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(sdp(24)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = state.remarkLabel.ifBlank { stringResource(R.string.pos_table_remarks) },
                        color = Color(0XFF21242B),
                        fontSize = ssp(20),
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(modifier = Modifier.height(sdp(16)))
                    // Tags, the current custom remark and the placeholder come from the state; tag
                    // taps and text edits go back to the caller, which owns both values.
                    OpenDeskRemarkPanel(
                        Modifier.weight(1f),
                        state.remarkTags,
                        state.customRemark,
                        state.remarkInputPlaceholder.ifBlank { stringResource(R.string.pos_please_enter_table_remarks) },
                        onRemarkTagSelected,
                        onCustomRemarkChanged,
                    )
                }
            }
        }
        // Drawn after the content, so the bar sits over the top edge; OpenDeskDialog's active flag
        // starts true, while the previews pass false and so show the bar.
        if (showProgress) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(sdp(3))
                    .align(Alignment.TopCenter),
                color = Color(0XFFFF5C00),
                trackColor = Color(0XFFFFE5D6),
            )
        }
    }
}

// Clickable member action button with centered single-line text.
@Composable
private fun OpenDeskMemberActionButton(
    text: String,
    onClick: () -> Unit
) {
    // The text shrinks from 20 down to 12 to stay on one line inside the button's box.
    Box(
        modifier = Modifier
            .width(sdpAtLeast(96, 48f))
            .height(sdpAtLeast(48, 44f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        CoreActionButtonText(
            text = text,
            color = Color(0xFFFF5C00),
            fontSize = ssp(20),
            minFontSize = ssp(12),
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            minLines = 1
        )
    }
}

/**
 * Renders openDeskKeyboardRows as four rows of three equal-width pill keys. Each tap sends the
 * key's action string, such as "7", CLEAR or BACKSPACE, to onKeyClick. No count is computed here.
 */
@Composable
private fun OpenDeskGuestKeyboardPanel(
    onKeyClick: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(sdp(20)),
        horizontalAlignment = Alignment.Start
    ) {
        openDeskKeyboardRows.forEach { keys ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(sdp(20)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each key's click lambda is remembered per callback and key, so it is not rebuilt
                // on every recomposition.
                keys.forEach { key ->
                    val keyClick = remember(onKeyClick, key) {
                        { onKeyClick(key.action) }
                    }
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .height(sdp(100))
                            .clickable(onClick = keyClick),
                        shape = RoundedCornerShape(sdp(999)),
                        color = Color(0xFFF3F4F6),
                    ) {
                        Box(
                            modifier = Modifier,
                            contentAlignment = Alignment.Center
                        ) {
                            // The backspace key shows an icon instead of text.
                            if (key.isBackspace) {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Outlined.Backspace,
                                    contentDescription = null,
                                    modifier = Modifier.size(sdp(28)),
                                    tint = Color(0xFF1E2939),
                                )
                            } else {
                                // Keys with a string resource show that label in a smaller size
                                Text(
                                    text = key.labelResId?.let { stringResource(id = it) } ?: key.displayText,
                                    color = Color(0xFF1E2939),
                                    fontSize = if (key.labelResId != null) ssp(24) else ssp(36),
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows an empty view when there are no members, and otherwise a lazy list of member cards that
 * report taps through onSelect.
 */
@Composable
private fun OpenDeskMemberListPanel(
    modifier: Modifier = Modifier,
    list: List<OpenDeskMemberUiState>,
    onSelect: (OpenDeskMemberUiState) -> Unit,
) {
    if (list.isEmpty()) {
        CoreEmptyView(
            modifier = modifier.fillMaxSize(),
            title = stringResource(R.string.pos_no_members_yet),
            subtitle = stringResource(R.string.pos_there_are_currently_no_members_to_choose_from),
        )
    } else {
        LazyColumn(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.sdp),
        ) {
            // Keys use the id when present and otherwise combine code, phone and name; keys must
            // be unique within one LazyColumn, so the list must not hold two id-less members with
            // the same code, phone and name.
            itemsIndexed(
                items = list,
                key = { _, member ->
                    member.id?.let { "member:$it" }
                        ?: "member:${member.codeValue}:${member.phoneValue}:${member.name}"
                },
            ) { _, member ->
                OpenDeskMemberCard(
                    member = member,
                    onClick = { onSelect(member) },
                )
            }
        }
    }
}

/**
 * Shows an empty view when the list is empty, and otherwise a two-column grid of staff cards that
 * report taps through onSelect.
 */
@Composable
private fun OpenDeskStaffListPanel(
    modifier: Modifier = Modifier,
    list: List<OpenDeskStaffUiState>,
    onSelect: (OpenDeskStaffUiState) -> Unit,
) {
    if (list.isEmpty()) {
        CoreEmptyView(
            modifier = Modifier.fillMaxSize(),
            title = stringResource(R.string.pos_no_waiter_yet),
            subtitle = stringResource(R.string.pos_there_are_currently_no_waiters_to_choose_from),
        )
    } else {
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.sdp),
            horizontalArrangement = Arrangement.spacedBy(16.sdp),
        ) {
            // Keys prefer the id and fall back to name, role and avatar text; as in the member
            // list, each key must be unique.
            gridItemsIndexed(
                items = list,
                key = { _, staff ->
                    staff.id?.let { "staff:$it" }
                        ?: "staff:${staff.name}:${staff.role}:${staff.avatarText}"
                },
            ) { _, staff ->
                OpenDeskStaffCard(
                    staff = staff,
                    onClick = { onSelect(staff) },
                )
            }
        }
    }
}

// Remark panel: a scrollable column with a wrapping row of tag chips, a caption, and a
// tappable text field that focuses the input and shows the keyboard.
@Composable
private fun OpenDeskRemarkPanel(
    modifier: Modifier = Modifier,
    tags: List<OpenDeskRemarkTagUiState>,
    remarkText: String,
    placeholder: String,
    onTagClick: (OpenDeskRemarkTagUiState) -> Unit,
    onRemarkTextChange: (String) -> Unit,
) {
    val remarkFocusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Ending with Unit makes this lambda a () -> Unit, as clickable expects; without it, the
    // result of the ?. call on show() would make its type Unit?.
    val focusRemarkInput = remember(keyboardController) {
        {
            remarkFocusRequester.requestFocus()
            keyboardController?.show()
            Unit
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The tag row and the spacer below it appear only when there are tags.
        if (tags.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(14.sdp()),
                verticalArrangement = Arrangement.spacedBy(14.sdp()),
            ) {
                // Each chip's click lambda is remembered per callback and tag.
                tags.forEach { tag ->
                    OpenDeskRemarkChip(
                        state = tag,
                        onClick = remember(onTagClick, tag) { { onTagClick(tag) } },
                    )
                }
            }
            Spacer(modifier = Modifier.height(24.sdp()))
        }

        Text(
            text = stringResource(R.string.pos_custom_notes),
            color = Color(0xFF6B7280),
            fontSize = 16.ssp(),
            fontWeight = FontWeight.Medium,
        )
        Spacer(modifier = Modifier.height(12.sdp()))
        // A tap anywhere on the surface, not only on the text, focuses the input and shows the
        // keyboard.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(96.sdp())
                .clickable(onClick = focusRemarkInput),
            shape = CoreRemarkFieldStyle.shape(),
            color = CoreRemarkFieldStyle.containerColor,
            border = BorderStroke(1.sdp(), CoreRemarkFieldStyle.borderColor),
        ) {
            // Each edit passes through OrderProcessDescriptionPolicy.limitReasonInput before it
            // reaches the caller; the field shows remarkText, the caller's value, not the raw
            // input.
            CoreManagedBasicTextField(
                value = remarkText,
                onValueChange = remember(onRemarkTextChange) {
                    { nextValue ->
                        onRemarkTextChange(OrderProcessDescriptionPolicy.limitReasonInput(nextValue))
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
                    .focusRequester(remarkFocusRequester)
                    .padding(20.sdp()),
                textStyle = TextStyle(
                    color = CoreRemarkFieldStyle.textColor,
                    fontSize = 24.ssp(),
                    fontWeight = FontWeight.Medium,
                ),
                decorationBox = { innerTextField ->
                    if (remarkText.isBlank()) {
                        // The placeholder is drawn only while the remark is blank.
                        Text(
                            text = placeholder,
                            color = CoreRemarkFieldStyle.placeholderColor,
                            fontSize = 24.ssp(),
                        )
                    }
                    innerTextField()
                },
            )
        }
    }
}

/**
 * Pill chip whose fill and text color follow the tag's selected flag; the label stays on one line
 * with an ellipsis.
 */
@Composable
private fun OpenDeskRemarkChip(
        state: OpenDeskRemarkTagUiState,
        onClick: () -> Unit,
) {
    Surface(
            modifier = Modifier.clickable(onClick = onClick),
            shape = RoundedCornerShape(100.sdp()),
            color = if (state.selected) Color(0xFFD7E2FF) else Color.White,
            border = BorderStroke(1.sdp(), Color(0xFF9AAED6)),
    ) {
        Text(
                text = state.label,
                color =
                        if (state.selected) {
                            Color(0xFF131E33)
                        } else {
                            Color(0xFF68789C)
                        },
                fontSize = 22.ssp(),
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier =
                        Modifier.padding(
                                horizontal = 18.sdp(),
                                vertical = 10.sdp(),
                        ),
        )
    }
}

// Preview state of the open-desk dialog for the given right panel mode.
private fun baseOpenDeskState(
    mode: OpenDeskRightPanelMode
): OpenDeskDialogUiState {
    // Every preview shares this sample table, count and lists; only the panel mode differs.
    return OpenDeskDialogUiState(
        title = "开桌",
        tableId = 1L,
        tableInfo = "A01 / 大厅 / 4人桌",
        guestCount = "4",
        memberLoginPlaceholder = "输入手机号/会员号",
        remarkInputPlaceholder = "请选择桌台备注",
        remarkValue = "靠窗安静一点，先上儿童餐具",
        rightPanelMode = mode,
        members = openDeskPreviewMembers,
        staffs = openDeskPreviewStaffs,
        remarkTags = openDeskPreviewRemarkTags
    )
}

// Shared preview host: renders the open-desk dialog content inside a themed base dialog,
// sized for the current orientation, with no-op callbacks.
@Composable
private fun OpenDeskPreviewContainer(state: OpenDeskDialogUiState) {
    OrderSystemTheme {
        // Same sizes as OpenDeskDialogFrame with its default landscape height.
        val dialogWidth = if (LocalComposeWindowMetrics.current.isPortrait) 700f else 1260f
        val dialogHeight = if (LocalComposeWindowMetrics.current.isPortrait) 1240f else 813f
        BaseDialog(
            onDismiss = {},
            config = BaseDialogConfig(
                widthDp = dialogWidth,
                heightDp = dialogHeight,
                background = DialogBackground.ColorBackground(Color.White),
            ),
        ) {
            // Passes false for showRightPanel, so the progress bar appears over the right panel,
            // and a sample keyword only in member-list mode; every callback does nothing and the
            // submit text is a fixed literal.
            OpenDeskDialogContent(
                state,
                if (state.rightPanelMode == OpenDeskRightPanelMode.MemberList) "5678" else "",
                false,
                {},
                {},
                "\u5f00\u53f0",
                null,
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
            )
        }
    }
}

/**
 * Preview with the guest-count keypad on the right.
 */
@Preview
@Composable
private fun PreviewOpenDeskGuestCountDialog() {
    OpenDeskPreviewContainer(baseOpenDeskState(OpenDeskRightPanelMode.GuestCountKeyboard))
}

/**
 * Preview with the member scan-hint panel on the right.
 */
@Preview
@Composable
private fun PreviewOpenDeskMemberScanDialog() {
    OpenDeskPreviewContainer(baseOpenDeskState(OpenDeskRightPanelMode.MemberScanHint))
}

/**
 * Preview with the sample member list and a sample keyword passed as the member input.
 */
@Preview
@Composable
private fun PreviewOpenDeskMemberListDialog() {
    OpenDeskPreviewContainer(baseOpenDeskState(OpenDeskRightPanelMode.MemberList))
}

/**
 * The four generic setters here only assign the value; this one writes the member candidate list.
 */
private fun <T> setMemberList(state: MutableState<T>, value: T) {
    state.value = value
}

/**
 * Writes the panel-mode override; null hands control back to state.rightPanelMode.
 */
private fun <T> setRightPanelMode(state: MutableState<T>, value: T) {
    state.value = value
}

/**
 * Stores the job of the latest member search so the next search can cancel it.
 */
private fun <T> setSearchJob(state: MutableState<T>, value: T) {
    state.value = value
}

/**
 * Writes the keyword shared with the member login field.
 */
private fun <T> setSearchKeyword(state: MutableState<T>, value: T) {
    state.value = value
}
