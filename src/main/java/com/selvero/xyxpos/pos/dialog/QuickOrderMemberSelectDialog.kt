/*
 * Shows the quick-order member picker: a search bar, a results grid, and a footer for choosing no
 * member, with a hardware scanner as a second way to search. Typed searches and scanner codes both
 * go through triggerSearch. It runs one repository search at a time and writes the result into
 * local state: keyword, members, hasSearched and searching. The stateless
 * QuickOrderMemberSelectDialogContent renders that state. Any pick, including null, is reported
 * through onSelect. A search that returns exactly one member with an id selects that member at
 * once. The scanner listener and the running search job live only as long as the dialog is in
 * composition.
 */
package com.selvero.xyxpos.pos.dialog

import com.selvero.xyxpos.pos.member.PosMemberSelectionRepository
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow

import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.input.CoreScannerInputManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogHeader
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState
import com.hjq.toast.Toaster

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Log tag shared by every CoreLogger call in the search and scanner paths, so one filter shows the
 * whole search flow.
 */
private const val ORDER_MEMBER_SCAN_TAG = "mOrderMemberScan"
/**
 * Accent for active elements: the enabled search button, the progress bar, the result count text
 * and the selected footer button.
 */
internal val MemberAccent = Color(0xFFFF5C00)
/**
 * Soft fill behind the accent: the scan icon circles, the count badge and the selected footer
 * button.
 */
private val MemberSoftAccent = Color(0xFFFFF5EE)
/**
 * Grey page background behind the white search bar and results card.
 */
private val MemberPageBackground = Color(0xFFF4F4F5)
/**
 * Shared border and divider colour, also used as the disabled fill of the search button.
 */
private val MemberBorder = Color(0xFFE4E4E4)
private val MemberPrimaryText = Color(0xFF19191C)
/**
 * Internal rather than private, so other files in the module can reuse it.
 */
internal val MemberSecondaryText = Color(0xFF6C7278)

/**
 * 快速点餐的会员选择弹窗。
 */
@Composable
fun QuickOrderMemberSelectDialog(
    selectedMemberId: Long?,
    onDismiss: () -> Unit,
    onSelect: (OpenDeskMemberUiState?) -> Unit,
) {
    // Captured from composition so the coroutine below can resolve toast strings after the
    // composable has returned.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Raw text of the search field; it is trimmed only when a search is triggered.
    var keyword by remember { mutableStateOf("") }
    // Results of the last completed search; cleared at the start of every new search.
    var members by remember { mutableStateOf<List<OpenDeskMemberUiState>>(emptyList()) }
    // Chooses between the initial prompt (false) and the results panel (true). It is false while a
    // search runs and after a single-member auto-select.
    var hasSearched by remember { mutableStateOf(false) }
    // True only while a search job is running; it disables the field, the clear button and the
    // search button, and shows the progress bar.
    var searching by remember { mutableStateOf(false) }
    // Handle to the running search, kept so a new search or disposal can cancel it.
    var searchJob by remember { mutableStateOf<Job?>(null) }
    // The scanner listener is created once by DisposableEffect(Unit), so it reads the selected id
    // through this holder to see the latest value, not the first one.
    val currentSelectedMemberId by rememberUpdatedState(selectedMemberId)
    // Read inside the search coroutine, so a search that finishes after a recomposition still
    // calls the newest onSelect.
    val currentOnSelect by rememberUpdatedState(onSelect)
    // Starts a search for a keyword; the flag marks a scanner source and only changes log text. A
    // keyword that is blank after trimming is ignored, e.g. "  138 " searches "138" and "   " does
    // nothing.
    val triggerSearch: (String, Boolean) -> Unit = { rawKeyword, fromScan ->
        val normalizedKeyword = rawKeyword.trim()
        if (normalizedKeyword.isNotBlank()) {
            // Cancels any earlier search so only the newest keyword can write results.
            searchJob?.cancel()
            // The returned Job is stored so the next search or onDispose can cancel it.
            searchJob = scope.launchIsolated {
                // Clears the old results and returns to the initial panel while the new search is
                // in flight.
                members = emptyList()
                hasSearched = false
                // Dismisses any toast left from an earlier search before a new one may show.
                Toaster.cancel()
                searching = true
                try {
                    // Suspends until the repository returns the list for the trimmed keyword; a
                    // failure goes to the catch below.
                    val results = PosMemberSelectionRepository.search(normalizedKeyword)
                    // Auto-select applies only to exactly one result. Zero or several results fall
                    // through to the list.
                    if (results.size == 1) {
                        // These log lines record only the keyword length, never the keyword
                        // itself.
                        CoreLogger.i(ORDER_MEMBER_SCAN_TAG, if (fromScan) "订单会员扫码自动登录 keywordLength=${normalizedKeyword.length}" else "订单会员唯一搜索结果已登录 keywordLength=${normalizedKeyword.length}")
                        // A lone result without an id is not auto-selected; it falls through and
                        // is shown as a one-item list.
                        results.first().takeIf { memberState -> memberState.id != null }?.let { singleMemberState ->
                            members = emptyList()
                            // Resets the dialog to its initial empty state before handing the
                            // member to the caller.
                            hasSearched = false
                            keyword = ""
                            currentOnSelect(singleMemberState)
                            // Skips the result-list update below, so the panel stays on the
                            // initial prompt.
                            return@launchIsolated
                        }
                    }
                    // Zero or several results land here, e.g. two matches give a two-card grid
                    // with a count badge of 2.
                    members = results
                    hasSearched = true
                    // An empty result both shows the empty view, because hasSearched is true, and
                    // shows a not-found toast.
                    if (results.isEmpty()) {
                        val notFoundMessage = context.getString(R.string.pos_no_members_found_please_re_enter)
                        CoreLogger.i(ORDER_MEMBER_SCAN_TAG, if (fromScan) "订单会员扫码自动登录搜索无结果 keywordLength=${normalizedKeyword.length}" else "订单会员搜索无结果 keywordLength=${normalizedKeyword.length}")
                        Toaster.show(notFoundMessage)
                    }
                } catch (throwable: Throwable) {
                    // If this coroutine was cancelled, this rethrows, so a superseded or disposed
                    // search is not treated as a failure and does not clear results or show an
                    // error toast.
                    currentCoroutineContext().ensureActive()
                    members = emptyList()
                    // A real failure shows the results panel with its empty view, plus a toast.
                    hasSearched = true
                    CoreLogger.e(ORDER_MEMBER_SCAN_TAG, if (fromScan) "订单会员扫码自动登录接口失败 keywordLength=${normalizedKeyword.length}" else "订单会员搜索接口失败 keywordLength=${normalizedKeyword.length}", throwable)
                    // Prefers the exception's own message; the string resource is used only when
                    // the message is null.
                    Toaster.show(throwable.message ?: context.getString(R.string.pos_member_search_failed_please_retry))
                } finally {
                    // Runs on success, auto-select, failure and cancellation alike.
                    searching = false
                }
            }
        }
    }
    // Lets the long-lived scanner listener call the newest triggerSearch lambda instead of the one
    // from the first composition.
    val currentTriggerSearch by rememberUpdatedState(triggerSearch)

    // Keyed on Unit, so the listener is registered once when the dialog enters composition and
    // removed once when it leaves.
    DisposableEffect(Unit) {
        val listener = CoreScannerInputManager.Listener { scanCode ->
            CoreLogger.i(ORDER_MEMBER_SCAN_TAG, "收到订单会员扫码结果 length=${scanCode.length}")
            // Scanning starts a search only while no member is selected; otherwise it shows a
            // toast asking to sign out first. Typed searches have no such check.
            if (currentSelectedMemberId == null) {
                currentTriggerSearch(scanCode, true)
            } else {
                Toaster.show(context.getString(R.string.pos_member_already_signed_in_sign_out_first))
            }
        }
        CoreScannerInputManager.addListener(listener)
        CoreLogger.i(ORDER_MEMBER_SCAN_TAG, "订单会员扫码监听已启动")
        // Removing the listener stops scans from reaching a dialog that is gone.
        onDispose {
            CoreScannerInputManager.removeListener(listener)
            CoreLogger.i(ORDER_MEMBER_SCAN_TAG, "订单会员扫码监听已释放")
            // Cancelling the job stops a pending search from writing state or calling onSelect
            // after disposal.
            searchJob?.cancel()
            searchJob = null
        }
    }

    AutoSizeDialog(
        onDismiss = onDismiss,
    ) {
        // Window metrics decide orientation, which sets both the dialog size here and the grid
        // column count in the results panel.
        val measureConstraints = LocalComposeWindowMetrics.current
        val isPortrait = measureConstraints.isPortrait
        // Portrait gives 700 by 1100 and landscape gives 1060 by 680, passed as widthDp and
        // heightDp.
        val dialogWidth = if (isPortrait) 700f else 1060f
        val dialogHeight = if (isPortrait) 1100f else 680f
        // The first three positional config arguments are passed as is; the named ones set size,
        // 16 corner radius and a white background.
        BaseDialog(
            onDismiss = onDismiss,
            config = BaseDialogConfig(
                true,
                Color(0xB3121119),
                false,
                widthDp = dialogWidth,
                heightDp = dialogHeight,
                cornerRadiusDp = 16f,
                background = DialogBackground.ColorBackground(Color.White),
            ),
        ) {
            // Search from the bar always uses the current keyword and the non-scan flag.
            // Selections from the list or footer call onSelect directly, without the auto-select
            // path.
            QuickOrderMemberSelectDialogContent(
                members = members,
                keyword = keyword,
                searching = searching,
                hasSearched = hasSearched,
                selectedMemberId = selectedMemberId,
                onKeywordChange = { keyword = it },
                onSearch = { triggerSearch(keyword, false) },
                onDismiss = onDismiss,
                onSelect = onSelect,
            )
        }
    }
}

/**
 * Stateless body of the dialog: it only renders the values it is given and forwards events. The
 * previews below therefore drive it with fixed data. It lays out a header, then a padded column
 * with a hint line, the search bar, a card that fills the remaining height, and the footer.
 */
@Composable
internal fun QuickOrderMemberSelectDialogContent(
    members: List<OpenDeskMemberUiState>,
    keyword: String,
    searching: Boolean,
    hasSearched: Boolean,
    selectedMemberId: Long?,
    onKeywordChange: (String) -> Unit,
    onSearch: () -> Unit,
    onDismiss: () -> Unit,
    onSelect: (OpenDeskMemberUiState?) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MemberPageBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        QuickOrderMemberDialogHeader(onDismiss = onDismiss)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.sdp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // One line that ellipsizes, so long translations cannot push the search bar down.
            Text(
                stringResource(R.string.pos_support_scanning_qr_code_to_log_in_or_search_for),
                color = MemberSecondaryText,
                fontSize = 16.ssp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(12.sdp))
            QuickOrderMemberSearchBar(
                keyword = keyword,
                searching = searching,
                onKeywordChange = onKeywordChange,
                onSearch = onSearch,
            )

            Spacer(Modifier.height(16.sdp))
            // weight(1f) gives this card all height left after the hint, search bar and footer, so
            // the footer stays pinned at the bottom.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                shape = RoundedCornerShape(14.sdp),
                color = Color.White,
                border = BorderStroke(1.sdp, MemberBorder),
            ) {
                // hasSearched, not an empty list, decides the panel. An empty list after a search
                // shows the empty view, while before any search it shows the scan prompt.
                if (hasSearched) {
                    QuickOrderMemberResultsPanel(
                        members = members,
                        selectedMemberId = selectedMemberId,
                        onSelect = onSelect,
                    )
                } else {
                    QuickOrderMemberInitialState()
                }
            }

            Spacer(Modifier.height(16.sdp))
            // Highlighted exactly when no member id is selected; clicking it reports null through
            // onSelect.
            QuickOrderMemberFooter(
                noneSelected = selectedMemberId == null,
                onSelectNone = { onSelect(null) },
            )
        }
    }
}

/**
 * 订单会员弹窗标题。
 */
@Composable
private fun QuickOrderMemberDialogHeader(
    onDismiss: () -> Unit,
) {
    // Reuses the shared dialog header with this dialog's title, colours and 24 horizontal padding;
    // the close action goes to onDismiss.
    CoreDialogHeader(
        title = stringResource(R.string.pos_member_3),
        onClose = onDismiss,
        horizontalPadding = 24f,
        titleColor = MemberPrimaryText,
        dividerColor = MemberBorder,
    )
}

/**
 * 搜索输入框容器。
 */
@Composable
private fun QuickOrderMemberSearchBar(
    keyword: String,
    searching: Boolean,
    onKeywordChange: (String) -> Unit,
    onSearch: () -> Unit,
) {
    val focusManager = LocalFocusManager.current
    // Search can be submitted only with non-blank text and no search running. Whitespace-only text
    // counts as empty here too.
    val hasKeyword = keyword.isNotBlank() && !searching
    // Shared by the IME search key and the search button, so both obey the same guard.
    val searchAction: () -> Unit = {
        if (hasKeyword) {
            // Focus is cleared before searching, so the field is no longer focused while results
            // load.
            focusManager.clearFocus()
            onSearch()
        }
    }


    // Box is used so the progress bar can overlay the bottom edge of the bar.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The field rounds only its start corners and the button only its end corners, so together
        // they read as one control.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled while searching, so the keyword cannot change under a running request.
            CoreManagedBasicTextField(
                value = keyword,
                onValueChange = onKeywordChange,
                modifier = Modifier.weight(1f),
                enabled = !searching,
                singleLine = true,
                textStyle = TextStyle(
                    color = MemberPrimaryText,
                    fontSize = 20.ssp,
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { searchAction() }),
            ) { innerTextField ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.sdp)
                        .background(
                            color = Color.White,
                            shape = RoundedCornerShape(topStart = 12.sdp, bottomStart = 12.sdp),
                        )
                        .border(
                            width = 1.sdp,
                            color = MemberBorder,
                            shape = RoundedCornerShape(topStart = 12.sdp, bottomStart = 12.sdp),
                        )
                        .padding(start = 18.sdp, end = 8.sdp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Search,
                        contentDescription = null,
                        tint = Color(0xFF9EA3AE),
                        modifier = Modifier.size(24.sdp),
                    )
                    Spacer(Modifier.width(12.sdp))
                    // The placeholder is drawn before innerTextField, so typed text sits on top of
                    // the same slot.
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The placeholder also shows for whitespace-only text, since isBlank is
                        // true for it.
                        if (keyword.isBlank()) {
                            CoreAutoSizeText(
                                text = stringResource(R.string.pos_enter_phone_member_no),
                                color = Color(0xFF9EA3AE),
                                maxFontSize = 20.ssp,
                                minFontSize = 16.ssp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        innerTextField()
                    }
                    // The clear button appears only for non-blank text. It empties the keyword but
                    // leaves the current results in place.
                    if (keyword.isNotBlank()) {
                        IconButton(
                            onClick = { onKeywordChange("") },
                            enabled = !searching,
                        ) {
                            ClearButtonIcon()
                        }
                    }
                }
            }
            // Fixed-size search button. It is tinted with the accent and clickable only when
            // hasKeyword is true; otherwise it is grey and inert.
            Box(
                modifier = Modifier
                    .width(96.sdp)
                    .height(64.sdp)
                    .background(
                        color = if (hasKeyword) MemberAccent else MemberBorder,
                        shape = RoundedCornerShape(topEnd = 12.sdp, bottomEnd = 12.sdp),
                    )
                    .clickable(enabled = hasKeyword, onClick = searchAction),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Search,
                    contentDescription = null,
                    tint = if (hasKeyword) Color.White else Color(0xFF9C9C9C),
                    modifier = Modifier.size(30.sdp),
                )
            }
        }
        // A thin bar over the bottom of the search row, visible only while searching is true.
        if (searching) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.sdp)
                    .align(Alignment.BottomCenter),
                color = MemberAccent,
                trackColor = Color(0xFFFFE5D6),
            )
        }
    }
}

/**
 * 未搜索时的初始提示区。
 */
@Composable
private fun QuickOrderMemberInitialState() {
    // Prompt shown before any search, and after an auto-select, since that resets hasSearched.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.sdp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Surface(
            modifier = Modifier.size(88.sdp),
            shape = CircleShape,
            color = MemberSoftAccent,
        ) {
            ScanCircleIcon()
        }
        Spacer(Modifier.height(20.sdp))
        Text(
            stringResource(R.string.pos_scan_customer_member_code),
            color = MemberPrimaryText,
            fontSize = 22.ssp,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(8.sdp))
        Text(
            stringResource(R.string.pos_sign_in_instantly),
            color = MemberSecondaryText,
            fontSize = 16.ssp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * 搜索结果区。
 */
@Composable
private fun QuickOrderMemberResultsPanel(
    members: List<OpenDeskMemberUiState>,
    selectedMemberId: Long?,
    onSelect: (OpenDeskMemberUiState?) -> Unit,
) {

    // Results panel with a title row, an optional count badge, then either the empty view or the
    // grid.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.sdp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.pos_member_3),
                color = MemberPrimaryText,
                fontSize = 20.ssp,
                fontWeight = FontWeight.Medium,
            )
            // The badge shows members.size and is hidden when there are no results.
            if (members.isNotEmpty()) {
                Spacer(Modifier.width(10.sdp))
                Surface(
                    shape = CircleShape,
                    color = MemberSoftAccent,
                ) {
                    Text(
                        text = members.size.toString(),
                        modifier = Modifier.padding(horizontal = 11.sdp, vertical = 3.sdp),
                        color = MemberAccent,
                        fontSize = 16.ssp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        Spacer(Modifier.height(14.sdp))
        // Reached after a search returned nothing or failed, since both leave members empty with
        // hasSearched true.
        if (members.isEmpty()) {
            CoreEmptyView(
                modifier = Modifier.fillMaxSize(),
                title = stringResource(R.string.pos_no_members_yet),
                subtitle = stringResource(R.string.pos_inquire_by_entering_member_information_or_scanning_the_qr_code),
            )
        } else {
            val measureConstraints = LocalComposeWindowMetrics.current
            val isPortrait = measureConstraints.isPortrait
            // One column in portrait and two in landscape, e.g. four members form two rows in
            // landscape.
            LazyVerticalGrid(
                columns = GridCells.Fixed(if (isPortrait)1 else 2),
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(14.sdp),
                horizontalArrangement = Arrangement.spacedBy(14.sdp),
            ) {
                // Members with an id are keyed by it. Those without one use the string
                // "code:phone", so id-less rows still get a stable key.
                items(
                    count = members.size,
                    key = { index ->
                        val member = members[index]
                        member.id ?: "${member.codeValue}:${member.phoneValue}"
                    },
                    contentType = { "member" },
                ) { index ->
                    QuickOrderMemberItem(
                        member = members[index],
                        selectedMemberId = selectedMemberId,
                        onSelect = onSelect,
                    )
                }
            }
        }
    }
}

/**
 * 弹窗底部固定“不选择会员”按钮。
 */
@Composable
private fun QuickOrderMemberFooter(
    noneSelected: Boolean,
    onSelectNone: () -> Unit,
) {
    // Left side shows a scanner hint; right side is the fixed-width "no member" button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 58.sdp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(
            modifier = Modifier.size(40.sdp),
            shape = CircleShape,
            color = MemberSoftAccent,
        ) {
            ScanModuleIcon()
        }
        Spacer(Modifier.width(12.sdp))
        Text(
            stringResource(R.string.pos_scanner_or_built_in_scan_module),
            modifier = Modifier.weight(1f),
            color = MemberSecondaryText,
            fontSize = 16.ssp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(20.sdp))
        // The whole 320-wide surface is clickable and always calls onSelectNone, even when no
        // member is already selected.
        Surface(
            modifier = Modifier
                .width(320.sdp)
                .heightIn(min = 56.sdp)
                .clickable(onClick = onSelectNone),
            shape = RoundedCornerShape(12.sdp),
            color = if (noneSelected) MemberSoftAccent else Color.White,
            border = BorderStroke(1.sdp, if (noneSelected) MemberAccent else MemberBorder),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.sdp, vertical = 12.sdp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // The check icon and accent colours mark the state where selectedMemberId is null.
                if (noneSelected) {
                    Icon(
                        imageVector = Icons.Outlined.Check,
                        contentDescription = null,
                        tint = MemberAccent,
                        modifier = Modifier.size(20.sdp),
                    )
                    Spacer(Modifier.width(8.sdp))
                }
                Text(
                    stringResource(R.string.pos_no_member_selected),
                    color = if (noneSelected) MemberAccent else MemberPrimaryText,
                    fontSize = 20.ssp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                )
            }
        }
    }
}

/**
 * Preview of the initial prompt with a typed keyword, so the enabled search button and clear icon
 * are visible.
 */
@PreviewPortrait
@PreviewLandscape
@Composable
private fun QuickOrderMemberScanDialogPreview() = OrderSystemTheme {
    QuickOrderMemberSelectDialogContent(
        members = emptyList(),
        keyword = "138",
        searching = false,
        hasSearched = false,
        selectedMemberId = null,
        onKeywordChange = {},
        onSearch = {},
        onDismiss = {},
        onSelect = {},
    )
}

/**
 * Preview of the results grid with the first sample member selected. It needs
 * quickOrderMemberSelectPreviewMembers to be non-empty, because first() throws on an empty list.
 */
@PreviewPortrait
@PreviewLandscape
@Composable
private fun QuickOrderMemberResultsDialogPreview() = OrderSystemTheme {
    QuickOrderMemberSelectDialogContent(
        members = quickOrderMemberSelectPreviewMembers,
        keyword = quickOrderMemberSelectPreviewMembers.first().phoneValue,
        searching = false,
        hasSearched = true,
        selectedMemberId = quickOrderMemberSelectPreviewMembers.first().id,
        onKeywordChange = {},
        onSearch = {},
        onDismiss = {},
        onSelect = {},
    )
}

/**
 * 会员结果网格中的一项：以开台会员卡片展示，id 与当前选中会员一致时显示为选中。
 */
@Composable
private fun QuickOrderMemberItem(
    member: OpenDeskMemberUiState,
    selectedMemberId: Long?,
    onSelect: (OpenDeskMemberUiState?) -> Unit,
) {
    // The card is given a copy whose selected flag is true only when the member has an id equal to
    // selectedMemberId, so id-less members never show as selected. The click passes the original
    // member, not the copy.
    OpenDeskMemberCard(
        member = member.copy(selected = member.id != null && member.id == selectedMemberId),
        onClick = { onSelect(member) },
    )
}

// 搜索框清除按钮图标（20）。
@Composable
private fun ClearButtonIcon() = `ComposableSingletonsQuickOrderMemberSelectDialogKt`.clearButtonIcon()

// 空状态大圆中的扫码图标（42）。
@Composable
private fun ScanCircleIcon() = `ComposableSingletonsQuickOrderMemberSelectDialogKt`.scanCircleIcon()

// 底部扫码模块提示中的小扫码图标（22）。
@Composable
private fun ScanModuleIcon() = `ComposableSingletonsQuickOrderMemberSelectDialogKt`.scanModuleIcon()
