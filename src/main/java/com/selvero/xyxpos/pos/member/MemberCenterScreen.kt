/*
 * Shows a member center with a searchable member list on the left and, on the right, either a
 * registration guide or the selected member's details, tabs and action bar. The content only opens
 * once a positive shop id is known; until then a loading or unavailable message is shown. State
 * lives in Compose holders that take their first values from MemberCenterScreenSession, and most
 * changes are written back there, so the next time the screen opens it starts from the saved
 * query, selection, tab and list. Selecting a member or bumping a refresh counter runs
 * refreshMemberDetail, which applies remote detail sections only while the request still matches
 * the selection, the counter and the shop data scope token. Dialogs for create, edit, recharge,
 * email binding and deactivation are driven by nullable or boolean state and either write results
 * into the list or bump the counter.
 */
package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.pos.dialog.setSearchPending
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberCenterActionButtonUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberDetailUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.selvero.xyxpos.core.base.ContentDrawTrace
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.member.MemUserEntity
import com.selvero.xyxpos.core.data.member.MemberDataChangeSync
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.data.order.LifecycleAwareOrderSyncObserver
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopNoteType
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.CoreAdaptiveSplitLayout
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.pos.bean.member.MemberCenterContactType
import com.selvero.xyxpos.pos.bean.member.MemberCenterDetailTab
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberCardUiState
import com.selvero.xyxpos.pos.bean.member.MemberCreateDialogUiState
import com.selvero.xyxpos.pos.bean.member.MemberCreateFormInput
import com.selvero.xyxpos.pos.bean.member.MemberEmailBindDialogUiState
import com.selvero.xyxpos.pos.bean.member.MemberRechargeDialogUiState
import com.selvero.xyxpos.pos.dialog.RequiredBusinessReasonDialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.data.member.MemberDetailSection
import com.selvero.xyxpos.core.data.member.MemberDetailUpdate
import com.selvero.xyxpos.core.data.member.loadMemberDetailSections
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import kotlinx.coroutines.CoroutineScope
import com.hjq.toast.Toaster
import com.selvero.xyxpos.pos.bean.member.MemberCenterActionType
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.snapshotFlow
import com.selvero.xyxpos.core.coroutine.collectIsolated
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.widght.CoreContentLoadingView
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import com.selvero.xyxpos.pos.bean.member.MemberCenterGuideUiState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import com.selvero.xyxpos.pos.bean.member.MemberCenterMetricItemUiState
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.bean.member.MemberCenterContactItemUiState
import com.selvero.xyxpos.pos.bean.member.MemberCreateResult
import java.math.BigDecimal
import com.selvero.xyxpos.pos.bean.member.MemberCenterCouponUiState

// Member center screen: resolves the current shop id and shows either a loading or
// unavailable message, or the member content.
@Composable
fun MemberCenterScreen(
    state: MemberCenterUiState = MemberRuntimeData.emptyMemberCenterUiState(),
    onContentReady: () -> Unit = {},
    onAction: (MemberCenterActionButtonUiState, MemberCenterMemberDetailUiState) -> Unit = { _, _ -> },
) {
    // Computed once per composition. A cached id is used directly; with no id, a ready shop cache
    // means the shop is known to be absent (0), otherwise the id is still loading (-1). For
    // example, a cold start with an empty cache gives -1, and the async read below runs.
    val initialShopId = remember {
        ShopDataScope.currentShopIdOrNull() ?: if (ShopInfoManager.isShopInfoCacheReady()) {
            SHOP_ID_MISSING
        } else {
            SHOP_ID_LOADING
        }
    }
    // Starts from the remembered id, so a screen that already has an id or the missing marker
    // shows it on the first frame without any coroutine work.
    val currentShopId by produceState(
        initialValue = initialShopId,
    ) {
        // Only the loading marker needs an async lookup; a real id or the missing marker is final
        // and the producer ends at once.
        if (initialShopId == SHOP_ID_LOADING) {
            // 先等待一帧，再在 IO 线程读取当前店铺 ID。
            withFrameNanos { }
            // Whatever loadCurrentShopId returns replaces the marker: a positive id opens the
            // content on the next recomposition, while 0 or below keeps the message box.
            value = withContext(Dispatchers.IO) {
                loadCurrentShopId()
            }
        }
    }
    val shopId = currentShopId
    // Both markers are 0 or below, so one comparison covers them: -1 shows the loading text, 0
    // shows the shop-missing text. Any other id of 0 or below is handled as missing as well.
    if (shopId <= SHOP_ID_MISSING) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = if (shopId == SHOP_ID_LOADING) {
                    stringResource(R.string.pos_member_list_loading)
                } else {
                    stringResource(R.string.pos_shop_information_missing_member_query_unavailable)
                },
                color = MemberCenterStyle.captionTextColor,
                fontSize = 20.ssp,
            )
        }
        // Returning here keeps MemberCenterScreenContent out of composition, so none of its
        // effects or session writes run without a usable shop id.
        return
    }
    // Only reached with a positive shop id, which the content uses to key its shop-bound effects.
    MemberCenterScreenContent(
        state = state,
        currentShopId = shopId,
        onContentReady = onContentReady,
        onMemberAction = onAction,
    )
}

/**
 * Marker for a shop id that is still being read; it must stay below SHOP_ID_MISSING so the single
 * "<= SHOP_ID_MISSING" check covers it.
 */
private const val SHOP_ID_LOADING = -1L

/**
 * Marker for a shop whose info cache is ready but has no current id, which makes member queries
 * unavailable.
 */
private const val SHOP_ID_MISSING = 0L

private const val MEMBER_LIST_PAGE_SIZE = 20

private const val MEMBER_SEARCH_DEBOUNCE_MILLIS = 600L

/**
 * Owns all runtime state of the member center and wires the left list, the right detail panel and
 * the dialogs together. Each holder starts from MemberCenterScreenSession, and list and selection
 * changes are written back there. The holders are passed as MutableState objects to top-level
 * helpers such as loadRemoteMembers and refreshMemberDetail, so those helpers read live values
 * after they suspend.
 */
@Composable
private fun MemberCenterScreenContent(
    state: MemberCenterUiState,
    currentShopId: Long,
    onContentReady: () -> Unit,
    onMemberAction: (MemberCenterActionButtonUiState, MemberCenterMemberDetailUiState) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Runs on every recomposition, before the remembered holders below read their first values
    // from the session.
    MemberCenterScreenSession.ensureShop(currentShopId)
    // Keyed on the state argument, so a new argument rebuilds the holder. A non-null session
    // uiState still wins over the argument, so the screen resumes its last list instead of the
    // caller's initial state.
    val runtimeUiStateHolder = remember(state) {
        mutableStateOf(MemberCenterScreenSession.uiState ?: state)
    }
    var runtimeUiState by runtimeUiStateHolder
    val memberListLoadingHolder = remember { mutableStateOf(false) }
    var memberListLoading by memberListLoadingHolder
    var memberSearchJob by remember { mutableStateOf<Job?>(null) }
    var memberSearchJobKeyword by remember { mutableStateOf<String?>(null) }
    // Starts true so a restored list is usable at once; clearMemberSearchResults sets it false,
    // which makes the left panel show the loading view instead of the list or the empty text.
    val memberListContentReadyHolder = remember { mutableStateOf(true) }
    var memberListContentReady by memberListContentReadyHolder
    val memberListEndReachedHolder = remember { mutableStateOf(MemberCenterScreenSession.memberListEndReached) }
    var memberListEndReached by memberListEndReachedHolder
    val currentPageHolder = remember { mutableStateOf(MemberCenterScreenSession.currentPage) }
    var currentPage by currentPageHolder
    val currentKeywordHolder = remember { mutableStateOf(MemberCenterScreenSession.currentKeyword) }
    var currentKeyword by currentKeywordHolder
    // Bumped by clearMemberSearchResults and handed to loadRemoteMembers as a holder, so both
    // sides see the same counter.
    val memberSearchRequestSerialHolder = remember { mutableStateOf(0) }
    var memberSearchRequestSerial by memberSearchRequestSerialHolder
    // Lets the query effect below tell its first run, which comes from composition and not from
    // typing, apart from later changes to the query.
    var autoSearchInitialized by remember { mutableStateOf(false) }
    // rememberSaveable keeps the typed text across recreation; it starts from the session query so
    // a reopened screen shows the last search text.
    var query by rememberSaveable { mutableStateOf(MemberCenterScreenSession.query) }
    // The selected member id drives the right panel and the detail refresh effect; null shows the
    // guide.
    val selectedMemberIdHolder = rememberSaveable { mutableStateOf<Long?>(MemberCenterScreenSession.selectedMemberId) }
    var selectedMemberId by selectedMemberIdHolder
    var createDialogVisible by remember { mutableStateOf(false) }
    // A non-null value shows the edit dialog for that member, with createFormInput as its starting
    // form.
    var editTarget by remember { mutableStateOf<MemberCenterMemberDetailUiState?>(null) }
    var createFormInput by remember { mutableStateOf(MemberCreateFormInput()) }
    val memberActionMenuExpandedHolder = remember { mutableStateOf(false) }
    var memberActionMenuExpanded by memberActionMenuExpandedHolder
    // Read by the right panel's enabled flag together with deactivateSubmitting.
    var memberActionSubmitting by remember { mutableStateOf(false) }
    val deactivateSubmittingHolder = remember { mutableStateOf(false) }
    var deactivateSubmitting by deactivateSubmittingHolder
    // A non-null value shows the deactivation reason dialog; the status request is only sent after
    // the reason is confirmed.
    var deactivateTarget by remember { mutableStateOf<MemberCenterMemberDetailUiState?>(null) }
    val emailDialogStateHolder = remember { mutableStateOf<MemberEmailBindDialogUiState?>(null) }
    var emailDialogState by emailDialogStateHolder
    var rechargeDialogState by remember { mutableStateOf<MemberRechargeDialogUiState?>(null) }
    val selectedTabNameHolder = rememberSaveable { mutableStateOf(MemberCenterScreenSession.selectedTabName) }
    var selectedTabName by selectedTabNameHolder
    val benefitsRuleExpandedHolder = rememberSaveable { mutableStateOf(MemberCenterScreenSession.benefitsRuleExpanded) }
    var benefitsRuleExpanded by benefitsRuleExpandedHolder
    // Stays false for the first frame so the initial panels are drawn before the register link
    // request and the ready callback run.
    var rightPanelAttached by remember { mutableStateOf(false) }
    // Keeps the newest callback so the effect below, keyed only on rightPanelAttached, does not
    // call a stale lambda.
    val latestOnContentReady by rememberUpdatedState(onContentReady)
    ContentDrawTrace(rightPanelAttached, "member_center", "scope=initial_panels")
    // Attach the right panel one frame after the first composition.
    CoreLaunchedEffect(Unit) {
        withFrameNanos { }
        rightPanelAttached = true
    }
    // Report readiness one frame after the right panel is attached.
    CoreLaunchedEffect(rightPanelAttached) {
        if (!rightPanelAttached) return@CoreLaunchedEffect
        withFrameNanos { }
        latestOnContentReady()
    }
    // Keyed on shop and panel attachment, so it reruns when either changes. It returns early until
    // the panel is attached, or when a register link is already present, for example one restored
    // from the session. Loading is flagged and saved to the session before the request so a
    // rebuilt screen shows the spinner state.
    CoreLaunchedEffect(currentShopId, rightPanelAttached) {
        if (!rightPanelAttached || runtimeUiState.guide.registerQrContent.isNotBlank()) return@CoreLaunchedEffect
        runtimeUiState = runtimeUiState.copy(
            guide = runtimeUiState.guide.copy(
                registerQrLoading = true,
                registerQrErrorText = null,
            ),
        )
        MemberCenterScreenSession.uiState = runtimeUiState
        try {
            // On success the link replaces any old error and ends loading. The state is read again
            // after the suspension, so other changes made meanwhile are kept.
            val registerUrl = MemberRemoteRepository.fetchMemberRegisterUrl()
            runtimeUiState = runtimeUiState.copy(
                guide = runtimeUiState.guide.copy(
                    registerQrContent = registerUrl,
                    registerQrLoading = false,
                    registerQrErrorText = null,
                ),
            )
            MemberCenterScreenSession.uiState = runtimeUiState
        } catch (error: Throwable) {
            // Cancellation is passed on so a shop change or leaving composition stops the effect
            // instead of showing the signup-link error.
            if (error is CancellationException) throw error
            // The content is reset to an empty string, so the isNotBlank guard above lets the next
            // run of this effect, for example after a shop change, request the link again.
            runtimeUiState = runtimeUiState.copy(
                guide = runtimeUiState.guide.copy(
                    registerQrContent = "",
                    registerQrLoading = false,
                    registerQrErrorText = context.getString(com.selvero.xyxpos.core.R.string.core_ui_member_signup_link_missing),
                ),
            )
            MemberCenterScreenSession.uiState = runtimeUiState
            CoreLogger.e("mMember", "会员中心获取注册链接失败 shopId=$currentShopId", error)
        }
    }
    // Cancels the previous search job and records its keyword before starting the new job, which
    // sets the list loading flag; only one job is referenced at a time.
    val reloadMemberSearch: (String) -> Unit = { keyword ->
        memberSearchJob?.cancel()
        memberSearchJobKeyword = keyword
        memberSearchJob = scope.launchIsolated {
            memberListLoading = true
        }
    }
    // The lifecycle observer is registered once per owner, so it goes through this updated
    // reference to reach the newest reload lambda.
    val latestReloadMemberSearch by rememberUpdatedState(reloadMemberSearch)
    val scannerLifecycleOwner = LocalLifecycleOwner.current
    // On each resume with no search job referenced, the list is reloaded for the keyword saved in
    // the session. memberSearchJob is read inside the observer, so its current value is checked at
    // event time.
    DisposableEffect(scannerLifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && memberSearchJob == null) {
                latestReloadMemberSearch(MemberCenterScreenSession.currentKeyword)
            }
        }
        scannerLifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops resumes from reaching this screen's state after
        // it leaves composition or the owner changes.
        onDispose {
            scannerLifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // Resets the list to an empty first page: no members, page 0, empty keyword, not loading and
    // not at the end. memberListContentReady goes false, so the left panel shows its loading view.
    // The serial is bumped, and loadRemoteMembers receives that holder.
    fun clearMemberSearchResults() {
        memberSearchRequestSerial += 1
        runtimeUiState = runtimeUiState.copy(members = emptyList())
        memberListLoading = false
        memberListEndReached = false
        memberListContentReady = false
        currentKeyword = ""
        currentPage = 0
    }
    CoreLaunchedEffect(query) {
        // The first run only marks initialization; later query changes start a new search.
        if (!autoSearchInitialized) {
            autoSearchInitialized = true
            return@CoreLaunchedEffect
        }
        // Any earlier job is cancelled and forgotten first, so a superseded keyword does not keep
        // the loading flag alive.
        memberSearchJob?.cancel()
        memberSearchJob = null
        memberSearchJobKeyword = null
        // Trimming means a query of only spaces counts as blank and clears the results instead of
        // searching.
        val searchKeyword = query.trim()
        // Each new query drops the selection and resets the tab and benefits toggle, both locally
        // and in the session, so the right panel falls back to the guide.
        selectedMemberId = null
        selectedTabName = MemberCenterDetailTab.defaultVisibleTab.name
        benefitsRuleExpanded = false
        MemberCenterScreenSession.selectedMemberId = null
        MemberCenterScreenSession.selectedTabName = MemberCenterDetailTab.defaultVisibleTab.name
        MemberCenterScreenSession.benefitsRuleExpanded = false
        // An emptied search box clears the list rather than searching for everything.
        if (searchKeyword.isBlank()) {
            clearMemberSearchResults()
            return@CoreLaunchedEffect
        }
        memberSearchJobKeyword = searchKeyword
        memberSearchJob = scope.launchIsolated {
            memberListLoading = true
        }
    }
    val members = runtimeUiState.members
    // Recomputed when the list or the id changes; an id missing from the current list gives null
    // and shows the guide.
    val selectedMember = remember(members, selectedMemberId) {
        runtimeUiState.members.firstOrNull { it.id == selectedMemberId }
    }
    // Created once per composition so publish calls from this screen share one owner token for the
    // customer display.
    val customerDisplayOwnerToken = remember { CustomerDisplayManager.createMemberContentToken() }
    // The extension has a nullable receiver, so it also runs when nothing is selected; a selection
    // change publishes the new member or null.
    CoreLaunchedEffect(selectedMember, customerDisplayOwnerToken) {
        selectedMember.publishToCustomerDisplay(context, customerDisplayOwnerToken)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    val latestSelectedMember by rememberUpdatedState(selectedMember)
    // Publishes again on resume, reading the latest selection through the updated state, so the
    // customer display shows this screen's member again after another screen used it.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                latestSelectedMember.publishToCustomerDisplay(context, customerDisplayOwnerToken)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // Turns the saved tab name into a visible tab, using the default when the name is unknown or
    // the tab is not visible.
    val tab = remember(selectedTabName) { MemberCenterDetailTab.visibleTabOrDefault(selectedTabName) }
    // A counter whose changes rerun the detail effect; each bump is also the generation that
    // refreshMemberDetail compares against to drop stale responses.
    val memberDetailRefreshTriggerHolder = remember { mutableStateOf(0L) }
    var memberDetailRefreshTrigger by memberDetailRefreshTriggerHolder
    // While a shop id is active, member data changes clear the selection and bump the counter.
    // Clearing the selection makes the detail effect return early, so no detail is loaded for the
    // old selection.
    DisposableEffect(currentShopId) {
        val onMemberDataChanged: (ShopDataScopeToken, Long) -> Unit = { _, _ ->
            selectedMemberId = null
            memberDetailRefreshTrigger += 1L
        }
        MemberDataChangeSync.register(onMemberDataChanged)
        onDispose {
            MemberDataChangeSync.unregister(onMemberDataChanged)
        }
    }
    // Imported remote orders can change a member's detail, so the counter is only bumped when a
    // member is selected and a reload would be visible.
    LifecycleAwareOrderSyncObserver(
        traceName = "MemberCenter",
        onRemoteOrderImported = { _ ->
            if (selectedMemberId != null) {
                memberDetailRefreshTrigger += 1L
            }
        },
    )
    // Resolved during composition so the click lambdas below can use the text without calling
    // stringResource themselves.
    val unnamedMemberText = stringResource(R.string.pos_unnamed_member)
    val memberListLoadingText = stringResource(R.string.pos_member_list_loading)
    // While the list is loading, the empty-list text is replaced by the loading text, so an empty
    // result in progress does not read as "no members".
    val displayedUiState = remember(runtimeUiState, memberListLoading, memberListLoadingText) {
        runtimeUiState.copy(
            emptySearchText = if (memberListLoading) memberListLoadingText else runtimeUiState.emptySearchText,
        )
    }
    // Rebuilt only when the member list changes. The sex text comes from the first SEX contact and
    // is null when there is none.
    val memberCards = remember(runtimeUiState.members) {
        runtimeUiState.members.map { member ->
            MemberCenterMemberCardUiState(
                id = member.id,
                name = member.name,
                memberCode = member.memberCode,
                phone = member.phone,
                sexText = member.contacts.firstOrNull { it.type == MemberCenterContactType.SEX }?.value,
                nameResId = member.nameResId,
            )
        }
    }
    // Puts the created member first and drops any older entry with the same id; for ids [5, 7] and
    // created id 7 the list becomes [7, 5]. The member is selected with the default tab and
    // collapsed benefits. Only uiState is written to the session here, not the selection.
    fun upsertCreatedMember(entity: MemUserEntity): MemberCenterMemberDetailUiState {
        val createdMember = entity.toMemberCenterDetailUiState()
        runtimeUiState = runtimeUiState.copy(
            members = listOf(createdMember) + runtimeUiState.members.filterNot { it.id == createdMember.id },
        )
        MemberCenterScreenSession.uiState = runtimeUiState
        selectedMemberId = createdMember.id
        selectedTabName = MemberCenterDetailTab.defaultVisibleTab.name
        benefitsRuleExpanded = false
        return createdMember
    }
    // Ignores members that are no longer selected, so a recharge that finishes after the user
    // moved on does not reload the wrong detail.
    fun requestMemberDetailRefresh(memberId: Long) {
        if (selectedMemberId == memberId) {
            memberDetailRefreshTrigger += 1L
        }
    }
    // Replaces the email contact of the matching member in the local state only; nothing is
    // written to the session here.
    fun updateMemberEmail(memberId: Long, email: String) {
        runtimeUiState = runtimeUiState.copy(
            members = runtimeUiState.members.map { member ->
                if (member.id == memberId) member.withEmailContact(email) else member
            },
        )
    }
    // repeatOnLifecycle runs its block each time the owner reaches RESUMED, so every return to
    // this screen bumps the counter and reloads the selected member's detail.
    CoreLaunchedEffect(currentShopId, scannerLifecycleOwner) {
        scannerLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            memberDetailRefreshTrigger += 1L
        }
    }
    // Reloads the selected member's detail whenever the selection or the refresh trigger changes.
    CoreLaunchedEffect(selectedMemberId, memberDetailRefreshTrigger) {
        val memberId = selectedMemberId ?: return@CoreLaunchedEffect
        // Holders are passed rather than values so refreshMemberDetail can read the live selection
        // and counter after each suspension; memberDetailRefreshTrigger is the snapshot that marks
        // this request's generation.
        refreshMemberDetail(
            selectedMemberIdHolder, memberDetailRefreshTriggerHolder, runtimeUiStateHolder,
            context, memberId, memberDetailRefreshTrigger,
        )
    }
    // When a status change finishes, the detail is reloaded so the shown status matches.
    var deactivateWasSubmitting by remember { mutableStateOf(false) }
    // Acts only on a true to false change. The first run with false does nothing, while submitting
    // true then false bumps the counter once.
    CoreLaunchedEffect(deactivateSubmitting) {
        if (deactivateWasSubmitting && !deactivateSubmitting) {
            memberDetailRefreshTrigger += 1L
        }
        // Stores the value this run saw so the next run can detect the transition.
        deactivateWasSubmitting = deactivateSubmitting
    }
    Box(
        modifier = Modifier
            .fillMaxSize(),
    ) {
        // The primary pane holds the member list and search, and the secondary pane holds the
        // guide or the selected member's detail.
        CoreAdaptiveSplitLayout(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.sdp(), vertical = 14.sdp()),
            primaryPaneMinWidth = 690f,
            primaryPaneWeight = 0.35f,
            paneSpacing = 18f,
            primaryPane = { leftModifier ->
                MemberCenterLeftPanel(
                    modifier = leftModifier,
                    uiState = displayedUiState,
                    members = memberCards,
                    keyword = query,
                    onKeywordChange = { value -> query = value },
                    selectedMemberId = selectedMemberId,
                    onMemberSelected = { memberId ->
                        selectedMemberId = memberId
                        MemberCenterScreenSession.selectedMemberId = memberId
                    },
                    onCreate = { createDialogVisible = true },
                    loading = memberListLoading,
                    enabled = memberListContentReady,
                    endReached = memberListEndReached,
                    onLoadMore = {
                        // Appends the next page for the keyword the list was loaded with.
                        scope.launchIsolated {
                            // Uses currentKeyword, the keyword of the loaded list, so paging never
                            // mixes results from text typed since then.
                            loadRemoteMembers(
                                memberListLoadingHolder, memberSearchRequestSerialHolder, runtimeUiStateHolder,
                                memberListContentReadyHolder, memberListEndReachedHolder, currentKeywordHolder,
                                currentPageHolder, selectedMemberIdHolder, selectedTabNameHolder,
                                benefitsRuleExpandedHolder, context, currentKeyword, refresh = false,
                            )
                        }
                    },
                    onRefresh = {
                        // The search button reloads page 1 for the typed query.
                        scope.launchIsolated {
                            // Passes the raw query with refresh = true, so page 1 is loaded for
                            // whatever is in the box now.
                            loadRemoteMembers(
                                memberListLoadingHolder, memberSearchRequestSerialHolder, runtimeUiStateHolder,
                                memberListContentReadyHolder, memberListEndReachedHolder, currentKeywordHolder,
                                currentPageHolder, selectedMemberIdHolder, selectedTabNameHolder,
                                benefitsRuleExpandedHolder, context, query, refresh = true,
                            )
                        }
                    },
                )
            },
            secondaryPane = { rightModifier ->
                MemberCenterRightPanel(
                    modifier = rightModifier,
                    guideState = displayedUiState.guide,
                    memberState = selectedMember,
                    tab = tab,
                    onTabSelected = { selectedTab ->
                        selectedTabName = selectedTab.name
                        MemberCenterScreenSession.selectedTabName = selectedTab.name
                    },
                    isBenefitsExpanded = benefitsRuleExpanded,
                    onToggleBenefitsExpanded = {
                        benefitsRuleExpanded = !benefitsRuleExpanded
                        MemberCenterScreenSession.benefitsRuleExpanded = benefitsRuleExpanded
                    },
                    enabled = !memberActionSubmitting && !deactivateSubmitting,
                    actionMenuExpanded = memberActionMenuExpanded,
                    onDismiss = { memberActionMenuExpanded = false },
                    onActionClick = { action, detail ->
                        when {
                            // A missing member is checked first, so no branch below runs without a
                            // selection.
                            detail == null -> Toaster.show(context.getString(R.string.pos_please_select_a_member_first))
                            // The operation button only opens and closes the menu; the chosen item
                            // arrives through onOperation.
                            action.actionType == MemberCenterActionType.MEMBER_OPERATION ->
                                memberActionMenuExpanded = !memberActionMenuExpanded
                            // Recharge is handled here with a dialog built from the selected
                            // detail; every other action type goes to the caller's onMemberAction.
                            action.actionType == MemberCenterActionType.RECHARGE -> {
                                memberActionMenuExpanded = false
                                rechargeDialogState = detail.toRechargeDialogUiState(unnamedMemberText = unnamedMemberText)
                            }
                            else -> {
                                memberActionMenuExpanded = false
                                onMemberAction(action, detail)
                            }
                        }
                    },
                    onOperation = { action ->
                        memberActionMenuExpanded = false
                        val detail = selectedMember
                        if (detail == null) {
                            Toaster.show(context.getString(R.string.pos_please_select_a_member_first))
                        } else {
                            when (action) {
                                // The edit form is filled from the cached detail, and setting
                                // editTarget then shows the edit dialog.
                                MemberOperationAction.EDIT_INFO -> {
                                    createFormInput = detail.toMemberCreateFormInput()
                                    editTarget = detail
                                }
                                MemberOperationAction.EDIT_EMAIL -> openMemberEmailDialog(
                                    memberActionMenuExpanded = memberActionMenuExpandedHolder,
                                    fallbackMemberName = unnamedMemberText,
                                    memberEmailDialog = emailDialogStateHolder,
                                    member = detail,
                                )
                                // Disabling only opens the reason dialog; the status request is
                                // sent when a reason is confirmed.
                                MemberOperationAction.DISABLE -> deactivateTarget = detail
                                // Enabling needs no reason, so it is submitted at once.
                                MemberOperationAction.ENABLE -> updateMemberDisabledStatus(
                                    context = context,
                                    scope = scope,
                                    memberActionMenuExpanded = memberActionMenuExpandedHolder,
                                    memberStatusSubmitting = deactivateSubmittingHolder,
                                    member = detail,
                                    disabled = false,
                                )
                            }
                        }
                    },
                )
            },
        )
        // After a successful create, the member is selected and followed either by a recharge
        // dialog, when the form asks for it, or by an email binding dialog.
        if (createDialogVisible) {
            MemberCreateDialog(
                onDismiss = { createDialogVisible = false },
                onCreateSuccess = { form ->
                    val entity = form.toMemUserEntity(currentShopId)
                    val createdMember = upsertCreatedMember(entity)
                    if (form.continueWithRecharge) {
                        rechargeDialogState = form.toRechargeDialogUiState()
                    } else {
                        emailDialogState = MemberEmailBindDialogUiState(
                            memberId = createdMember.id,
                            memberName = createdMember.name.ifBlank { unnamedMemberText },
                        )
                    }
                },
                onUpdateSuccess = {},
            )
        }
        // Opens in edit mode for this member's id with the prepared form; a successful update
        // closes the dialog and bumps the counter to reload the detail.
        editTarget?.let { member ->
            MemberCreateDialog(
                MemberCreateDialogUiState(true, member.id),
                createFormInput,
                onDismiss = { editTarget = null },
                onCreateSuccess = { },
                onUpdateSuccess = {
                    editTarget = null
                    memberDetailRefreshTrigger += 1L
                },
            )
        }
        // After a recharge, the detail is reloaded only if that member is still selected.
        rechargeDialogState?.let { recharge ->
            MemberRechargeDialog(
                uiState = recharge,
                onDismiss = { rechargeDialogState = null },
                onRechargeSuccess = { requestMemberDetailRefresh(recharge.memberId) },
            )
        }
        // A successful bind writes the trimmed email into the member's contacts in the local list.
        emailDialogState?.let { emailDialog ->
            MemberEmailBindDialog(
                uiState = emailDialog,
                onDismiss = { emailDialogState = null },
                onBindSuccess = { email -> updateMemberEmail(emailDialog.memberId, email) },
            )
        }
        // The target is cleared before submitting so the dialog closes, and the reason is sent as
        // the remark.
        deactivateTarget?.let { member ->
            RequiredBusinessReasonDialog(
                title = stringResource(R.string.pos_deactivate),
                reasonType = ShopNoteType.CANCEL_MEMBER_REASON,
                onDismiss = { deactivateTarget = null },
                onConfirm = { reason ->
                    deactivateTarget = null
                    updateMemberDisabledStatus(
                        context, scope, memberActionMenuExpandedHolder, deactivateSubmittingHolder, member, true, reason,
                    )
                },
            )
        }
    }
}

/**
 * Small accessors over a Long state, used by the internal requestMemberDetailRefresh.
 */
private fun readLongValue(state: MutableState<Long>): Long = state.value

private fun writeLongValue(state: MutableState<Long>, value: Long) {
    state.value = value
}

/**
 * On start the given state is published to the customer display with memberId as the second
 * argument; on stop that member's info is cleared if it is showing. Other events are ignored.
 */
private fun onMemberLifecycleEvent(
    context: Context,
    memberId: Long,
    detailState: State<MemberCenterMemberDetailUiState>,
    lifecycleOwner: LifecycleOwner,
    event: Lifecycle.Event,
) {
    when (event) {
        Lifecycle.Event.ON_START -> {
            detailState.value.publishToCustomerDisplay(context, memberId)
        }

        Lifecycle.Event.ON_STOP -> {
            CustomerDisplayManager.clearMemberInfoIfVisible(memberId)
        }

        else -> Unit
    }
}

// Bumps the refresh trigger only when the given member is the one currently selected.
internal fun requestMemberDetailRefresh(
    selectedMemberId: MutableState<Long?>,
    memberDetailRefreshTrigger: MutableState<Long>,
    memberId: Long,
) {
    // Reads the live selection at call time, so a request made for a member who is no longer
    // selected has no effect.
    val currentMemberId = selectedMemberId.value
    if (currentMemberId != null && currentMemberId == memberId) {
        writeLongValue(memberDetailRefreshTrigger, readLongValue(memberDetailRefreshTrigger) + 1L)
    }
}

/**
 * In a new coroutine, drops the change when the shop data scope token is no longer the current one
 * or when the updated member is not the tracked one; otherwise it requests a refresh, which still
 * checks the selection.
 */
private fun onShopTokenCaptured(
    scope: CoroutineScope,
    memberId: Long,
    selectedMemberId: MutableState<Long?>,
    memberDetailRefreshTrigger: MutableState<Long>,
    token: ShopDataScopeToken,
    updatedMemberId: Long,
) {
    scope.launchIsolated {
        if (token != ShopDataScope.captureToken()) return@launchIsolated
        if (updatedMemberId != memberId) return@launchIsolated
        requestMemberDetailRefresh(selectedMemberId, memberDetailRefreshTrigger, updatedMemberId)
    }
}

/**
 * The selection is read before launching, so an empty selection returns without starting a
 * coroutine; the refresh only follows when the selected id is among the changed ids.
 */
private fun onSelectedMemberChanged(
    scope: CoroutineScope,
    selectedMemberId: MutableState<Long?>,
    memberDetailRefreshTrigger: MutableState<Long>,
    changedMemberIds: Set<Long>,
) {
    val memberId = selectedMemberId.value ?: return
    scope.launchIsolated {
        if (memberId in changedMemberIds) {
            requestMemberDetailRefresh(selectedMemberId, memberDetailRefreshTrigger, memberId)
        }
    }
}

/**
 * Loads the three detail sections of one member through loadMemberDetailSections: the profile, the
 * time of the latest OUT balance record, and the balance history summary. Each update is applied
 * by merging it into that member's list entry, and each failure is logged and, while the request
 * is still current, shown as an error notice. A request is current only while the same member is
 * selected, the counter still equals refreshTrigger and the shop data scope token is unchanged.
 */
internal suspend fun refreshMemberDetail(
    selectedMemberId: MutableState<Long?>,
    memberDetailRefreshTrigger: MutableState<Long>,
    runtimeUiState: MutableState<MemberCenterUiState>,
    context: Context,
    memberId: Long,
    refreshTrigger: Long,
) {
    // Captured before any request so that a shop scope change during loading makes the token
    // comparisons below fail.
    val token = ShopDataScope.captureToken()
    loadMemberDetailSections(
        {
            // error() throws IllegalStateException with the message 暂无会员, so a null member is not
            // merged into the state.
            MemberRemoteRepository.fetchMemberById(memberId)
                ?: error("暂无会员")
        },
        {
            // Uses only the createTime of the first "OUT" record on a one-item page; empty when
            // there is none.
            MemberRemoteRepository.fetchMemberBalanceList(
                current = 1,
                size = 1,
                vipId = memberId,
                type = "OUT"
            ).firstOrNull()?.createTime.orEmpty()
        },
        {
            // Loads the balance history summary for this member.
            MemberRemoteRepository.fetchMemberBalanceHistorySummary(memberId)
        },
        { update: MemberDetailUpdate ->
            // Retries until the member applied to is still the one held in the UI state.
            while (true) {
                // Checked before work starts, so an outdated response does no work at all.
                if (!token.isCurrentMemberDetailResponse(memberId, refreshTrigger, selectedMemberId, memberDetailRefreshTrigger)) {
                    return@loadMemberDetailSections
                }
                // If the member has been removed from the list meanwhile, the update is dropped
                // instead of adding the member back.
                val currentMember = runtimeUiState.value.members.firstOrNull { it.id == memberId }
                    ?: return@loadMemberDetailSections
                // The merge runs on Dispatchers.Default so applying a large update does not block
                // the main thread.
                val nextMember = withContext(Dispatchers.Default) {
                    currentMember.applyDetailUpdate(update)
                }
                // Checked again because the selection, counter or shop may have changed during the
                // switch to Default.
                if (!token.isCurrentMemberDetailResponse(memberId, refreshTrigger, selectedMemberId, memberDetailRefreshTrigger)) {
                    return@loadMemberDetailSections
                }
                // Commits only when the list still holds the same object the merge started from.
                // If another section updated the member meanwhile, the loop merges again from the
                // newer entry, so concurrent section updates do not overwrite each other.
                if (runtimeUiState.value.members.firstOrNull { it.id == memberId } === currentMember) {
                    // Writes to the holder and mirrors it into the session so a rebuilt screen
                    // keeps the loaded detail.
                    runtimeUiState.value = runtimeUiState.value.upsertMember(nextMember)
                    MemberCenterScreenSession.uiState = runtimeUiState.value
                    return@loadMemberDetailSections
                }
            }
        },
        { section: MemberDetailSection, error: Throwable ->
            CoreLogger.e("mMember", "刷新会员详情失败 memberId=$memberId section=$section token=$token", error)
            // Failures are always logged, but the notice is only shown for the current request, so
            // switching members does not raise errors about the previous one.
            if (!token.isCurrentMemberDetailResponse(memberId, refreshTrigger, selectedMemberId, memberDetailRefreshTrigger)) {
                return@loadMemberDetailSections
            }
            // Each section has its own fallback text, for example HISTORY failures use the history
            // load failure string.
            val fallbackMessageRes = when (section) {
                MemberDetailSection.PROFILE -> CoreR.string.core_ui_member_request_failed
                MemberDetailSection.CONSUMPTION -> R.string.pos_member_consumption_load_failed
                MemberDetailSection.HISTORY -> R.string.pos_member_history_load_failed
            }
            // A failure text derived from the error is preferred; the section fallback is only
            // used when that yields null.
            val message = requestFailureTextOrNull(error)?.resolve(context)
                ?: context.getString(fallbackMessageRes)
            CoreProminentNoticeManager.showError(message)
        }
    )
}

// A detail response is only applied while the same member is selected, no newer request was issued
// and the shop data scope has not changed.
private fun ShopDataScopeToken.isCurrentMemberDetailResponse(
    requestMemberId: Long,
    requestGeneration: Long,
    selectedMemberId: MutableState<Long?>,
    detailRequestGeneration: MutableState<Long>,
): Boolean {
    // Reads the live holders rather than values captured earlier, so the result reflects the state
    // at the moment of the check.
    val selectedId = selectedMemberId.value
    return selectedId != null &&
        selectedId == requestMemberId &&
        detailRequestGeneration.value == requestGeneration &&
        ShopDataScope.captureTokenOrNull() == this
}

/**
 * Adds or replaces the created member through upsertMember, keeping the position of an existing
 * entry, and saves the list to the session. With an empty search query the list is marked as
 * ended. The member is then selected with the default tab and collapsed benefits, both locally and
 * in the session.
 */
private fun upsertCreatedMember(
    uiState: MutableState<MemberCenterUiState>,
    memberSearchQuery: MutableState<String>,
    memberListEndReached: MutableState<Boolean>,
    selectedMemberId: MutableState<Long?>,
    selectedTabName: MutableState<String>,
    benefitsRuleExpanded: MutableState<Boolean>,
    entity: MemUserEntity,
): MemberCenterMemberDetailUiState {
    // Reuses the list converter on a one-element list, so first() always finds an element.
    val member = listOf(entity).toMemberCenterDetailUiStates().first()
    uiState.value = uiState.value.upsertMember(member)
    MemberCenterScreenSession.uiState = uiState.value
    // With a blank query, the end-reached flag is set and saved to the session.
    if (memberSearchQuery.value.isBlank()) {
        memberListEndReached.value = true
        MemberCenterScreenSession.memberListEndReached = true
    }
    selectedMemberId.value = member.id
    selectedTabName.value = MemberCenterDetailTab.defaultVisibleTab.name
    benefitsRuleExpanded.value = false
    MemberCenterScreenSession.selectedMemberId = member.id
    MemberCenterScreenSession.selectedTabName = MemberCenterDetailTab.defaultVisibleTab.name
    MemberCenterScreenSession.benefitsRuleExpanded = false
    return member
}

/**
 * Same email replacement as the screen's local helper, but the new state is also written to the
 * session.
 */
private fun updateMemberEmail(
    uiState: MutableState<MemberCenterUiState>,
    memberId: Long,
    email: String,
) {
    uiState.value = uiState.value.updateMemberEmail(memberId, email)
    MemberCenterScreenSession.uiState = uiState.value
}

/**
 * Closes the menu, then fetches the member again so the edit form starts from server data. A
 * failed or null fetch falls back to the cached detail, while cancellation is passed on. The form
 * input is set before the member holder.
 */
private fun openMemberEditDialog(
    scope: CoroutineScope,
    memberActionMenuExpanded: MutableState<Boolean>,
    memberEditInitialInput: MutableState<MemberCreateFormInput?>,
    memberEditDialogMember: MutableState<MemberCenterMemberDetailUiState?>,
    member: MemberCenterMemberDetailUiState,
) {
    memberActionMenuExpanded.value = false
    scope.launchIsolated {
        // Prefer the freshly fetched member; fall back to the cached detail state on failure.
        val entity = try {
            MemberRemoteRepository.fetchMemberById(member.id)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            null
        }
        memberEditInitialInput.value = entity?.toMemberCreateFormInput() ?: member.toMemberCreateFormInput()
        memberEditDialogMember.value = member
    }
}

/**
 * Closes the menu and opens the email dialog prefilled with the current email. A blank email gives
 * bind wording for the title and button, otherwise edit and save wording; a blank name uses the
 * fallback name.
 */
private fun openMemberEmailDialog(
    memberActionMenuExpanded: MutableState<Boolean>,
    fallbackMemberName: String,
    memberEmailDialog: MutableState<MemberEmailBindDialogUiState?>,
    member: MemberCenterMemberDetailUiState,
) {
    memberActionMenuExpanded.value = false
    val email = member.emailContactValue()
    memberEmailDialog.value = MemberEmailBindDialogUiState(
        memberId = member.id,
        memberName = member.name.ifBlank { fallbackMemberName },
        initialEmail = email,
        titleResId = if (email.isBlank()) R.string.pos_bind_email else R.string.pos_edit_email,
        confirmButtonTextResId = if (email.isBlank()) R.string.pos_bind_email else R.string.pos_save_email,
    )
}

/**
 * Closes the menu, then rejects a change that would not alter the status with a toast, for example
 * disabling an already disabled member. A second call while one request is in flight returns
 * silently. The request runs in a coroutine, and the submitting flag is cleared in finally,
 * including on failure or cancellation.
 */
private fun updateMemberDisabledStatus(
    context: Context,
    scope: CoroutineScope,
    memberActionMenuExpanded: MutableState<Boolean>,
    memberStatusSubmitting: MutableState<Boolean>,
    member: MemberCenterMemberDetailUiState,
    disabled: Boolean,
    reason: String? = null,
) {
    memberActionMenuExpanded.value = false
    val currentlyDisabled = member.isDisabled
    if (disabled && currentlyDisabled) {
        Toaster.show(context.getString(R.string.pos_member_has_been_deactivated))
        return
    }
    if (!disabled && !currentlyDisabled) {
        Toaster.show(context.getString(R.string.pos_membership_is_enabled))
        return
    }
    if (memberStatusSubmitting.value) {
        return
    }
    memberStatusSubmitting.value = true
    scope.launchIsolated {
        try {
            val result = try {
                // The status is sent as a boolean; when disabling, the trimmed reason is added as
                // the remark.
                val params = linkedMapOf<String, Any>("status" to disabled)
                if (disabled) {
                    // A null reason makes requireNotNull throw inside the try, so it ends as a
                    // failed result with the deactivation failure toast rather than an uncaught
                    // exception.
                    params["remark"] = requireNotNull(reason).trim()
                }
                MemberRemoteRepository.updateMemberInfo(member.id, params)
                Result.success(Unit)
            } catch (e: Throwable) {
                // Cancellation is rethrown so finally still resets the flag and no failure toast
                // is shown for a cancelled scope.
                if (e is CancellationException) throw e
                Result.failure(e)
            }
            val error = result.exceptionOrNull()
            if (error == null) {
                // The success toast reuses the status strings used for the no-op checks, for
                // example the deactivated text after disabling.
                Toaster.show(
                    context.getString(
                        if (disabled) R.string.pos_member_has_been_deactivated else R.string.pos_membership_is_enabled,
                    ),
                )
            } else {
                CoreLogger.e(
                    "mMember",
                    "${if (disabled) "停用" else "启用"}会员失败 memberId=${member.id}",
                    error,
                )
                Toaster.show(
                    context.getString(
                        if (disabled) {
                            R.string.pos_member_deactivation_failed_please_try_again
                        } else {
                            R.string.pos_member_activation_failed_please_try_again
                        },
                    ),
                )
            }
        } finally {
            memberStatusSubmitting.value = false
        }
    }
}

/**
 * 会员中心左栏：搜索框与会员列表。
 */
@Composable
private fun MemberCenterLeftPane(
    uiState: MemberCenterUiState,
    memberList: List<MemberCenterMemberCardUiState>,
    searchText: MutableState<String>,
    selectedTab: MutableState<String>,
    benefitsExpanded: MutableState<Boolean>,
    selectedMemberId: MutableState<Long?>,
    scope: CoroutineScope,
    isDetailLoading: MutableState<Boolean>,
    context: Context,
    lastSelectedName: MutableState<String>,
    isSearchQueued: MutableState<Boolean>,
    isSearchPending: MutableState<Boolean>,
    lastSearchQuery: MutableState<String>,
    currentSearchJob: MutableState<Job?>,
    selectedDetail: MutableState<MemberCenterMemberDetailUiState?>,
    isDetailReady: MutableState<Boolean>,
    rechargeDialogState: MutableState<MemberRechargeDialogUiState?>,
    dialogShown: MutableState<Boolean>,
    paneModifier: Modifier
) {
        // Values are read once per composition and passed down as plain values; the callbacks
        // write through the holders.
        val currentSearchText = readSearchText(searchText)
        val currentMemberId = readSelectedMemberId(selectedMemberId)
        // Typing updates the text and resets the tab and benefits toggle but not the selection;
        // committing a search or picking a member does the full reset.
        MemberCenterLeftPanel(
            keyword = currentSearchText,
            uiState = uiState,
            members = memberList,
            selectedMemberId = currentMemberId,
            onKeywordChange = { value ->
                setSearchText(searchText, value)
                setSelectedTabName(selectedTab, MemberCenterDetailTab.defaultVisibleTab.name)
                setBenefitsExpanded(benefitsExpanded, false)
                MemberCenterScreenSession.query = value
                MemberCenterScreenSession.selectedTabName = MemberCenterDetailTab.defaultVisibleTab.name
                MemberCenterScreenSession.benefitsRuleExpanded = false
            },
            onRefresh = {
                onSearchQueryCommitted(
                    scope = scope,
                    searchText = searchText,
                    selectedMemberId = selectedMemberId,
                    selectedTab = selectedTab,
                    benefitsExpanded = benefitsExpanded,
                    lastSelectedName = lastSelectedName,
                    isSearchQueued = isSearchQueued,
                    isSearchPending = isSearchPending,
                    lastSearchQuery = lastSearchQuery,
                    currentSearchJob = currentSearchJob,
                    selectedDetail = selectedDetail,
                    isDetailLoading = isDetailLoading,
                    isDetailReady = isDetailReady,
                    rechargeDialogState = rechargeDialogState,
                    context = context
                )
            },
            loading = readIsSearchPending(isSearchPending),
            // 此版本的搜索一轮即返回全部结果、不分页：搜索入队后即视为到底；未入队时滑到底部则重新发起搜索。
            endReached = readIsSearchQueued(isSearchQueued),
            enabled = readIsDetailReady(isDetailReady),
            onLoadMore = {
                refreshMemberSearch(
                    scope = scope,
                    lastSelectedName = lastSelectedName,
                    isSearchPending = isSearchPending,
                    selectedDetail = selectedDetail,
                    isDetailLoading = isDetailLoading,
                    isSearchQueued = isSearchQueued,
                    isDetailReady = isDetailReady,
                    rechargeDialogState = rechargeDialogState,
                    selectedMemberId = selectedMemberId,
                    selectedTab = selectedTab,
                    benefitsExpanded = benefitsExpanded,
                    context = context
                )
            },
            onCreate = { setDialogShown(dialogShown, true) },
            onMemberSelected = { memberId ->
                setSelectedMemberId(selectedMemberId, memberId)
                setSelectedTabName(selectedTab, MemberCenterDetailTab.defaultVisibleTab.name)
                setBenefitsExpanded(benefitsExpanded, false)
                MemberCenterScreenSession.selectedMemberId = memberId
                MemberCenterScreenSession.selectedTabName = MemberCenterDetailTab.defaultVisibleTab.name
                MemberCenterScreenSession.benefitsRuleExpanded = false
            },
            modifier = paneModifier
        )
}

/**
 * 当前文件承接“搜索提交”相关逻辑，负责收口搜索激活、同轮请求复用以及状态重置。
 */
private fun onSearchQueryCommitted(
    scope: CoroutineScope,
    searchText: MutableState<String>,
    selectedMemberId: MutableState<Long?>,
    selectedTab: MutableState<String>,
    benefitsExpanded: MutableState<Boolean>,
    lastSelectedName: MutableState<String>,
    isSearchQueued: MutableState<Boolean>,
    isSearchPending: MutableState<Boolean>,
    lastSearchQuery: MutableState<String>,
    currentSearchJob: MutableState<Job?>,
    selectedDetail: MutableState<MemberCenterMemberDetailUiState?>,
    isDetailLoading: MutableState<Boolean>,
    isDetailReady: MutableState<Boolean>,
    rechargeDialogState: MutableState<MemberRechargeDialogUiState?>,
    context: Context
) {
    // The query is trimmed before the checks, so text that differs only by surrounding spaces
    // counts as the same query.
    val query = readSearchText(searchText).trim()
    // The selection is reset before the blank check, so even a blank commit returns the right
    // panel to the guide.
    setSelectedMemberId(selectedMemberId, null)
    setSelectedTabName(selectedTab, MemberCenterDetailTab.defaultVisibleTab.name)
    setBenefitsExpanded(benefitsExpanded, false)
    MemberCenterScreenSession.selectedMemberId = null
    MemberCenterScreenSession.selectedTabName = MemberCenterDetailTab.defaultVisibleTab.name
    MemberCenterScreenSession.benefitsRuleExpanded = false
    if (query.isBlank()) return

    // True when this query already finished a round and nothing is pending; committing it again
    // then starts no new job.
    val hasActiveSearchRound = readLastSelectedName(lastSelectedName) == query &&
        readIsSearchQueued(isSearchQueued) &&
        !readIsSearchPending(isSearchPending)

    // True when the same query's job is still running and pending, so a repeated commit reuses it
    // instead of restarting.
    val searchSameQueryAgain = readLastSearchQuery(lastSearchQuery) == query &&
        readCurrentSearchJob(currentSearchJob)?.isActive == true &&
        readIsSearchPending(isSearchPending)
    // Otherwise the old job is cancelled and the query is recorded before the new job starts;
    // committing "abc" twice in a row while the first is pending starts only one job.
    if (!hasActiveSearchRound && !searchSameQueryAgain) {
        currentSearchJob.value?.cancel()
        setLastSearchQuery(lastSearchQuery, query)
        setCurrentSearchJob(currentSearchJob, scope.launchIsolated {
            MemberCenterDebugTrace.trace("CenterSearch:start query=$query")
            MemberCenterLeftPaneTrace.trace("搜索提交开始 query=${query.ifBlank { "空" }}")
            // The job marks itself pending first and clears that in finally, which is what the two
            // checks above read.
            setSearchPending(isSearchPending, true)
            try {
                setSelectedMemberDetail(selectedDetail, null)
                setDetailLoading(isDetailLoading, false)
                MemberCenterLeftPaneTrace.trace("搜索提交入队 query=${query.ifBlank { "空" }}，等待服务端列表刷新")
                setSearchQueued(isSearchQueued, true)
                // Recording the query here is what makes a later commit of the same text count as
                // an active round.
                lastSelectedName.value = query
                setDetailReady(isDetailReady, true)
                setRechargeDialogState(rechargeDialogState, null)
                setSelectedMemberId(selectedMemberId, null)
                setSelectedTabName(selectedTab, MemberCenterDetailTab.defaultVisibleTab.name)
                setBenefitsExpanded(benefitsExpanded, false)
                MemberCenterScreenSession.selectedMemberId = null
                MemberCenterScreenSession.selectedTabName = MemberCenterDetailTab.defaultVisibleTab.name
                MemberCenterScreenSession.benefitsRuleExpanded = false
                MemberCenterLeftPaneTrace.trace("搜索提交完成 query=${query.ifBlank { "空" }}")
            } catch (_: Exception) {
                MemberCenterLeftPaneTrace.trace("搜索提交失败 query=${query.ifBlank { "空" }}")
                Toaster.show(context.getString(R.string.pos_member_failed_system_load))
            } finally {
                setSearchPending(isSearchPending, false)
                MemberCenterLeftPaneTrace.trace("搜索提交结束 query=${query.ifBlank { "空" }}")
            }
        })
    }
}

/**
 * 重新发起会员搜索，并重置选中会员、页签与权益展开状态。
 */
private fun refreshMemberSearch(
    scope: CoroutineScope,
    lastSelectedName: MutableState<String>,
    isSearchPending: MutableState<Boolean>,
    selectedDetail: MutableState<MemberCenterMemberDetailUiState?>,
    isDetailLoading: MutableState<Boolean>,
    isSearchQueued: MutableState<Boolean>,
    isDetailReady: MutableState<Boolean>,
    rechargeDialogState: MutableState<MemberRechargeDialogUiState?>,
    selectedMemberId: MutableState<Long?>,
    selectedTab: MutableState<String>,
    benefitsExpanded: MutableState<Boolean>,
    context: Context
) {
    // Resets the detail, dialog, selection, tab and benefits state and marks the search queued and
    // the detail ready, between setting pending to true and back to false.
    scope.launchIsolated {
            MemberCenterDebugTrace.trace("CenterSearch:retry query=${lastSelectedName.value}")
        setSearchPending(isSearchPending, true)
            setSelectedMemberDetail(selectedDetail, null)
            setDetailLoading(isDetailLoading, false)
        setSearchQueued(isSearchQueued, true)
        setDetailReady(isDetailReady, true)
        setRechargeDialogState(rechargeDialogState, null)
        setSelectedMemberId(selectedMemberId, null)
        setSelectedTabName(selectedTab, MemberCenterDetailTab.defaultVisibleTab.name)
        setBenefitsExpanded(benefitsExpanded, false)
        MemberCenterScreenSession.selectedMemberId = null
        MemberCenterScreenSession.selectedTabName = MemberCenterDetailTab.defaultVisibleTab.name
        MemberCenterScreenSession.benefitsRuleExpanded = false
            // Clearing the last query means a following commit of the same text no longer matches
            // hasActiveSearchRound, so it starts a new job.
            lastSelectedName.value = ""
            setSearchPending(isSearchPending, false)
        }
}

/**
 * 会员中心右栏根据当前选中会员和页签切换承载操作动作。
 */
@Composable
private fun MemberCenterRightPane(
    memberDetail: MemberCenterMemberDetailUiState?,
    tab: MemberCenterDetailTab,
    selectedTab: MutableState<String>,
    benefitsExpanded: MutableState<Boolean>,
    context: Context,
    unnamedMemberText: String,
    onActionClick: (MemberCenterActionButtonUiState, MemberCenterMemberDetailUiState?) -> Unit,
    scope: CoroutineScope,
    detailVisible: MutableState<Boolean>,
    uiState: MutableState<MemberCenterUiState>,
    actionMenuOpen: MutableState<Boolean>,
    rechargeDialogState: MutableState<MemberRechargeDialogUiState?>,
    editDialogState: MutableState<MemberCenterMemberDetailUiState?>,
    editDraftState: MutableState<MemberCreateFormInput?>,
    emailDialogState: MutableState<MemberEmailBindDialogUiState?>,
    selectedDetail: MutableState<MemberCenterMemberDetailUiState?>,
    isUpdatingStatus: MutableState<Boolean>,
    paneModifier: Modifier
) {
        // Until the detail is visible, only the lightweight shell is drawn in the pane.
        if (readIsDetailVisible(detailVisible)) {
            val guide = uiState.value.guide
            val isBenefitsExpanded = readIsBenefitsExpanded(benefitsExpanded)
            MemberCenterRightPanel(
                guideState = guide,
                memberState = memberDetail,
                tab = tab,
                onTabSelected = { detailTab ->
                    setSelectedTabName(selectedTab, detailTab.name)
                    MemberCenterScreenSession.selectedTabName = detailTab.name
                    if (detailTab != MemberCenterDetailTab.BENEFITS) {
                        setBenefitsExpanded(benefitsExpanded, false)
                        MemberCenterScreenSession.benefitsRuleExpanded = false
                    }
                },
                isBenefitsExpanded = isBenefitsExpanded,
                onToggleBenefitsExpanded = {
                    setBenefitsExpanded(benefitsExpanded, !readIsBenefitsExpanded(benefitsExpanded))
                    MemberCenterScreenSession.benefitsRuleExpanded = readIsBenefitsExpanded(benefitsExpanded)
                },
                onActionClick = { action, detail ->
                    when {
                        // The operation menu and recharge both need a member and toast when none
                        // is selected; other actions are forwarded to onActionClick even without a
                        // member.
                        action.actionType == MemberCenterActionType.MEMBER_OPERATION && detail != null -> setActionMenuOpen(actionMenuOpen, !readIsActionMenuOpen(actionMenuOpen))
                        action.actionType == MemberCenterActionType.MEMBER_OPERATION -> Toaster.show(context.getString(R.string.pos_please_select_a_member_first))
                        action.actionType == MemberCenterActionType.RECHARGE && detail != null -> {
                            setActionMenuOpen(actionMenuOpen, false)
                            setRechargeDialogState(
                                rechargeDialogState,
                                detail.toRechargeDialogUiState(unnamedMemberText = unnamedMemberText)
                            )
                        }
                        action.actionType == MemberCenterActionType.RECHARGE -> Toaster.show(context.getString(R.string.pos_please_select_a_member_first))
                        else -> {
                            setActionMenuOpen(actionMenuOpen, false)
                            onActionClick(action, detail)
                        }
                    }
                },
                actionMenuExpanded = readIsActionMenuOpen(actionMenuOpen),
                onDismiss = { setActionMenuOpen(actionMenuOpen, false) },
                onOperation = { action ->
                    val detail = memberDetail
                    if (detail == null) {
                        setActionMenuOpen(actionMenuOpen, false)
                        Toaster.show(context.getString(R.string.pos_please_select_a_member_first))
                        // The labeled return leaves only this lambda, after closing the menu and
                        // showing the toast.
                        return@MemberCenterRightPanel
                    }
                    when (action) {
                        MemberOperationAction.EDIT_INFO -> openMemberEditDialog(
                            scope = scope,
                            memberActionMenuExpanded = actionMenuOpen,
                            memberEditInitialInput = editDraftState,
                            memberEditDialogMember = editDialogState,
                            member = detail
                        )
                        MemberOperationAction.EDIT_EMAIL -> openMemberEmailDialog(
                            memberActionMenuExpanded = actionMenuOpen,
                            fallbackMemberName = unnamedMemberText,
                            memberEmailDialog = emailDialogState,
                            member = detail
                        )
                        // The detail is stored in selectedDetail as the member awaiting
                        // deactivation; confirmMemberDisable clears that holder before submitting.
                        MemberOperationAction.DISABLE -> {
                            setActionMenuOpen(actionMenuOpen, false)
                            setSelectedMemberDetail(selectedDetail, detail)
                        }
                        MemberOperationAction.ENABLE -> updateMemberDisabledStatus(
                            context = context,
                            scope = scope,
                            memberActionMenuExpanded = actionMenuOpen,
                            memberStatusSubmitting = isUpdatingStatus,
                            member = detail,
                            disabled = false
                        )
                    }
                },
                modifier = paneModifier
            )
        } else {
            MemberCenterRightPanelFirstFrameShell(modifier = paneModifier)
        }
}

/**
 * 确认停用：清空待停用会员并按填写的原因停用该会员。
 */
private fun confirmMemberDisable(
    memberDetail: MemberCenterMemberDetailUiState,
    selectedDetail: MutableState<MemberCenterMemberDetailUiState?>,
    context: Context,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    updatingState: MutableState<Boolean>,
    reason: String
) {
    setSelectedMemberDetail(selectedDetail, null)
    // busyState is passed in the menu position and updatingState in the submitting position, so
    // updatingState guards against double submission.
    updateMemberDisabledStatus(context, scope, busyState, updatingState, memberDetail, true, reason)
}

// The left panel of the member centre, which keeps the member list scroll position, loads
// more members near the end of the list, and draws the panel's surface.
@Composable
internal fun MemberCenterLeftPanel(
    keyword: String,
    uiState: MemberCenterUiState,
    members: List<MemberCenterMemberCardUiState>,
    selectedMemberId: Long?,
    onKeywordChange: (String) -> Unit,
    onCreate: () -> Unit,
    loading: Boolean,
    enabled: Boolean,
    endReached: Boolean,
    onLoadMore: () -> Unit,
    onRefresh: () -> Unit,
    onMemberSelected: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    // The list state is created here so the load-more effect and the LazyColumn share one scroll
    // position.
    val memberListScrollState = rememberLazyListState()
    // Restarts whenever the count, loading or end flag changes, and does nothing for an empty
    // list, during a load or at the end, so at most one load is requested per list size.
    CoreLaunchedEffect(memberListScrollState, members.size, loading, endReached) {
        if (members.isEmpty() || loading || endReached) return@CoreLaunchedEffect
        collectIsolated(
            snapshotFlow {
                // True once the last visible item is at or past the last member; with 20 members,
                // lastIndex is 19, so seeing item 19 or the footer after it counts as near the
                // end.
                val lastVisibleIndex = memberListScrollState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
                // distinctUntilChanged passes only changes, so staying at the bottom calls
                // onLoadMore once; a new list size restarts the effect for the next page.
                lastVisibleIndex != null && lastVisibleIndex >= members.lastIndex
            }.distinctUntilChanged()
        ) { nearEnd ->
            if (nearEnd) onLoadMore()
        }
    }
    Surface(
        modifier = modifier.fillMaxHeight(),
        shape = RoundedCornerShape(10.sdp()),
        color = MemberCenterStyle.leftPanelColor
    ) {
        MemberCenterLeftPanelContent(
            searchQuery = keyword,
            uiState = uiState,
            onQueryChange = onKeywordChange,
            onSearch = onRefresh,
            onAddMemberClick = onCreate,
            isLoaded = enabled,
            members = members,
            listState = memberListScrollState,
            cursor = selectedMemberId,
            onMemberClick = { member -> onMemberSelected(member.id) },
            isLoadingMore = loading,
            isEndReached = endReached
        )
    }
}

// Left panel content: the search bar, the loading, empty or member list states,
// and the add member button.

@Composable
private fun MemberCenterLeftPanelContent(
    searchQuery: String,
    uiState: MemberCenterUiState,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onAddMemberClick: () -> Unit,
    isLoaded: Boolean,
    members: List<MemberCenterMemberCardUiState>,
    listState: LazyListState,
    cursor: Long?,
    onMemberClick: (MemberCenterMemberCardUiState) -> Unit,
    isLoadingMore: Boolean,
    isEndReached: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = sdp(10), vertical = sdp(20)),
        verticalArrangement = Arrangement.spacedBy(sdp(16)),
        horizontalAlignment = Alignment.Start
    ) {
        // A placeholder resource id wins over the plain placeholder text when both are set.
        MemberCenterSearchBar(
            query = searchQuery,
            placeholder = uiState.searchPlaceholderResId?.let { stringResource(it) }
                ?: uiState.searchPlaceholder,
            onQueryChange = onQueryChange,
            onSearchClick = onSearch,
        )
        Box(
            modifier = Modifier
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // Not loaded is checked first, so a list marked not ready shows the loading view even
            // if members exist; an empty loaded list shows the empty text.
            when {
                !isLoaded -> {
                    CoreContentLoadingView(
                        modifier = Modifier.fillMaxSize(),
                        backgroundColor = MemberCenterStyle.leftPanelColor
                    )
                }

                members.isEmpty() -> {
                    MemberCenterEmptyState(
                        text = uiState.emptySearchTextResId?.let { stringResource(it) }
                            ?: uiState.emptySearchText,
                        modifier = Modifier.fillMaxSize()
                    )
                }

                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(sdp(12))
                    ) {
                        memberListContent(
                            members = members,
                            isLoadingMore = isLoadingMore,
                            isEndReached = isEndReached,
                            cursor = cursor,
                            onMemberClick = onMemberClick,
                            searchQuery = searchQuery
                        )
                    }
                }

            }
        }
        // The add button sits below the weighted box, so it stays at the bottom whatever the list
        // length.
        Button(
            onClick = onAddMemberClick,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(sdp(58)),
            colors = ButtonDefaults.buttonColors(
                containerColor = MemberCenterStyle.brandOrange,
                contentColor = Color.White,
            ),
            contentPadding = CoreButtonDefaults.contentPadding(),
        ) {
            CoreActionButtonText(
                text = uiState.addMemberButtonTextResId?.let { stringResource(it) }
                    ?: uiState.addMemberButtonText,
                modifier = Modifier.padding(vertical = sdp(8)),
                fontSize = ssp(24),
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

private fun LazyListScope.memberListContent(
    members: List<MemberCenterMemberCardUiState>,
    isLoadingMore: Boolean,
    isEndReached: Boolean,
    cursor: Long?,
    onMemberClick: (MemberCenterMemberCardUiState) -> Unit,
    searchQuery: String,
) {
    // Keys are member ids, so ids must be unique in the list, as LazyColumn rejects duplicate
    // keys; the shared content type lets cards reuse compositions.
    items(
        count = members.size,
        key = { index -> members[index].id },
        contentType = { "member_card" },
    ) { index ->
        val member = members[index]
        // A null cursor leaves every card unselected.
        MemberCenterMemberListItem(
            member = member,
            selected = cursor != null && member.id == cursor,
            onClick = { onMemberClick(member) },
            keyword = searchQuery
        )
    }
    // Footer shows either the loading-more hint or the end-of-list hint
    if (isLoadingMore || isEndReached) {
        // Loading wins over the end text when both flags are set; with neither set, no footer is
        // added.
        item(key = "member_list_footer") {
            Text(
                text = if (isLoadingMore) {
                    stringResource(R.string.pos_member_list_loading)
                } else {
                    stringResource(R.string.pos_it_s_the_end)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = sdp(12)),
                color = MemberCenterStyle.captionTextColor,
                fontSize = ssp(18),
                textAlign = TextAlign.Center,
            )
        }
    }
}

// The right-hand panel: its surface, the guide shown when there is
// no member, and the member detail column with its list and action bar.
@Composable
fun MemberCenterRightPanel(
    guideState: MemberCenterGuideUiState,
    memberState: MemberCenterMemberDetailUiState?,
    tab: MemberCenterDetailTab,
    isBenefitsExpanded: Boolean,
    onTabSelected: (MemberCenterDetailTab) -> Unit,
    onDismiss: () -> Unit,
    onActionClick: (MemberCenterActionButtonUiState, MemberCenterMemberDetailUiState?) -> Unit,
    onToggleBenefitsExpanded: () -> Unit = {},
    actionMenuExpanded: Boolean = false,
    enabled: Boolean = false,
    onAdd: () -> Unit = {},
    onOperation: (MemberOperationAction) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Updated states let the remembered handlers below call the newest lambdas and member without
    // being recreated on each recomposition.
    val currentMemberState by rememberUpdatedState(memberState)
    val currentOnTabSelected by rememberUpdatedState(onTabSelected)
    val currentOnActionClick by rememberUpdatedState(onActionClick)
    val currentOnAdd by rememberUpdatedState(onAdd)
    val currentOnOperation by rememberUpdatedState(onOperation)
    // Stable callbacks that always forward to the latest lambdas and state
    val handleTabSelected = remember {
        { selected: MemberCenterDetailTab -> currentOnTabSelected(selected) }
    }
    // The member is read when the click happens, so an action always carries the member shown at
    // that moment.
    val handleActionClick = remember {
        { action: MemberCenterActionButtonUiState -> currentOnActionClick(action, currentMemberState) }
    }
    val handleAdd = remember {
        { currentOnAdd() }
    }
    val handleOperation = remember {
        { action: MemberOperationAction -> currentOnOperation(action) }
    }
    Surface(
        modifier = modifier
            .fillMaxHeight(),
        shape = RoundedCornerShape(10.sdp),
        color = MemberCenterStyle.rightPanelColor
    ) {
        // With no member selected, the guide takes the whole pane instead of the detail column.
        if (memberState == null) {
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // Padding grows with the pane but is capped; for a pane 500 dp wide the side
                // padding is at most 40 dp, the smaller of that and 82.sdp.
                val sidePadding = minOf(82.sdp, maxWidth * 0.08f)
                val topPadding = minOf(172.sdp, maxHeight * 0.16f)
                MemberCenterGuidePanel(
                    guide = guideState,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = sidePadding, vertical = topPadding)
                )
            }
        } else {

            Column(modifier = Modifier.fillMaxSize()) {
                // The list takes the remaining height via weight, which keeps the action bar below
                // it pinned to the bottom of the panel.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(24.sdp, 24.sdp),
                    verticalArrangement = Arrangement.spacedBy(18.sdp)
                ) {
                    addMemberCenterRightPanelItems(
                        state = memberState,
                        tab = tab,
                        benefitsRuleExpanded = isBenefitsExpanded,
                        onBenefitsRuleToggle = onToggleBenefitsExpanded,
                        onTabSelected = handleTabSelected,
                    )
                }
                // The action bar gets the disabled flag, so it can reflect whether the member is
                // disabled; the operation and action handlers are the stable ones above.
                MemberCenterActionBar(
                    actions = memberState.actionButtons,
                    memberDisabled = memberState.isDisabled,
                    operationMenuExpanded = actionMenuExpanded,
                    onOperationMenuDismiss = onDismiss,
                    onOperationSelected = handleOperation,
                    onActionClick = handleActionClick
                )
            }


        }
    }
}

// List items of the member right-hand panel: profile, summary, tab bar and the selected tab's content.
private fun LazyListScope.addMemberCenterRightPanelItems(
    state: MemberCenterMemberDetailUiState,
    tab: MemberCenterDetailTab,
    benefitsRuleExpanded: Boolean,
    onBenefitsRuleToggle: () -> Unit,
    onTabSelected: (MemberCenterDetailTab) -> Unit,
) {
    // Fixed keys and content types keep these three header items stable while the tab content
    // below changes.
    item(key = "member_profile", contentType = "member_profile") {
        MemberCenterProfileHeaderCard(state = state)
    }
    item(key = "member_summary", contentType = "member_summary") {
        MemberCenterSummaryCard(state = state)
    }
    item(key = "member_tabs", contentType = "member_tabs") {
        MemberCenterDetailTabBar(selectedTab = tab, onTabSelected = onTabSelected)
    }
    // Adds the selected tab's items after the tab bar in the same list.
    MemberCenterTabContent(
        member = state,
        selectedTab = tab,
        benefitsRuleExpanded = benefitsRuleExpanded,
        onBenefitsRuleToggle = onBenefitsRuleToggle,
    )
}

private fun LazyListScope.MemberCenterTabContent(
    member: MemberCenterMemberDetailUiState,
    selectedTab: MemberCenterDetailTab,
    benefitsRuleExpanded: Boolean,
    onBenefitsRuleToggle: () -> Unit,
) {
    // Every tab maps to one grid of metrics, except coupons, which have their own grid, and
    // benefits, which can also add the rules table.
    when (selectedTab) {
        MemberCenterDetailTab.COUPON -> MemberCenterCouponGrid(member = member)
        MemberCenterDetailTab.POINT -> MemberCenterMetricGrid(metrics = member.points)
        MemberCenterDetailTab.BALANCE -> MemberCenterMetricGrid(metrics = member.balances)
        MemberCenterDetailTab.PHYSICAL_CARD -> MemberCenterMetricGrid(
            metrics = member.physicalCards,
        )

        MemberCenterDetailTab.BENEFITS -> {
            MemberCenterMetricGrid(
                metrics = member.benefits,
                onMetricClick = { item ->
                    if (item.clickable) onBenefitsRuleToggle()
                },
            )
            // The rules item key includes the member id, so switching members does not reuse the
            // previous member's table.
            if (benefitsRuleExpanded) {
                item(
                    key = "member_level_rules_${member.id}",
                    contentType = "member_level_rules",
                ) {
                    MemberCenterLevelRuleTable(rules = member.levelRules)
                }
            }
        }

        MemberCenterDetailTab.CONSUMPTION -> MemberCenterMetricGrid(
            metrics = member.consumptions,
        )

        MemberCenterDetailTab.FAVORITE_GOODS -> MemberCenterMetricGrid(
            metrics = member.favoriteGoods,
        )
    }
}

fun LazyListScope.MemberCenterCouponGrid(
    member: MemberCenterMemberDetailUiState,
) {
    val coupons = member.coupons
    // With no coupons, a single placeholder metric with "--" and the unavailable text is shown
    // instead of an empty list.
    if (coupons.isEmpty()) {
        MemberCenterMetricGrid(
            metrics = listOf(
                MemberCenterMetricItemUiState(
                    "",
                    "--",
                    CoreR.string.core_common_coupon,
                    R.string.pos_member_coupons_unavailable,
                ),
            ),
        )
        return
    }
    // Coupons are laid out two per row; an odd last coupon is paired with an empty spacer.
    items(
        count = (coupons.size + 1) / 2,
        key = { index ->
            val left = coupons[index * 2]
            val right = coupons.getOrNull(index * 2 + 1)
            "member_coupon_row:${member.id}:$index:${left.title}:${left.expiryText}:${right?.title.orEmpty()}:${right?.expiryText.orEmpty()}"
        },
        contentType = { "member_coupon_row" },
    ) { index ->
        val left = coupons[index * 2]
        // getOrNull handles an odd count; with 3 coupons there are (3 + 1) / 2 = 2 rows and the
        // second row has no right coupon.
        val right = coupons.getOrNull(index * 2 + 1)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(20.sdp()),
            verticalAlignment = Alignment.Top,
        ) {
            MemberCenterCouponCard(
                coupon = left,
                modifier = Modifier.weight(1f),
            )
            // A spacer with the same weight keeps a lone coupon at half width instead of
            // stretching across the row.
            if (right != null) {
                MemberCenterCouponCard(
                    coupon = right,
                    modifier = Modifier.weight(1f),
                )
            } else {
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun MemberCenterDetailPreview() {
    // Sample members are built on the shared preview member, so every field the detail state
    // requires has a value; only the fields this preview shows are replaced.
    val baseMember = previewMemberCenterUiState.members.first()
    // The sample state is passed as the screen's state; a non-null session uiState would still
    // take precedence inside the content.
    OrderSystemTheme {
        MemberCenterScreen(
            state = previewMemberCenterUiState.copy(
                members = listOf(
                    baseMember.copy(
                        id = 1L,
                        name = "张三",
                        phone = "10000000000",
                        memberCode = "8888",
                        balanceAmount = 132.toBigDecimal(),
                        points = listOf(MemberCenterMetricItemUiState("当前可用积分：", "500")),
                        statusText = "正常"
                    ),
                    baseMember.copy(
                        id = 2L,
                        name = "李四",
                        phone = "10000000001",
                        memberCode = "8888",
                        physicalCards = listOf(MemberCenterMetricItemUiState("卡号：", "CARD-8888")),
                        balanceAmount = 500.toBigDecimal(),
                        points = listOf(MemberCenterMetricItemUiState("当前可用积分：", "1280")),
                        note = "偏好少糖饮品，生日提醒",
                        statusText = "正常",
                        contacts = listOf(
                            MemberCenterContactItemUiState(
                                type = MemberCenterContactType.BIRTHDAY,
                                value = "06月18日"
                            ),
                            MemberCenterContactItemUiState(
                                type = MemberCenterContactType.ADDRESS,
                                value = "示例市示例区示例路1号"
                            ),
                            MemberCenterContactItemUiState(
                                type = MemberCenterContactType.SEX,
                                value = "男"
                            )
                        ),
                        levelText = "普通会员",
                        balances = listOf(
                            MemberCenterMetricItemUiState(label = "充值余额", value = "500.00"),
                            MemberCenterMetricItemUiState(label = "赠送本金", value = "56.00"),
                            MemberCenterMetricItemUiState(label = "赠送利息", value = "342.00")
                        ),
                        coupons = listOf(
                            MemberCenterCouponUiState("欢迎礼包", "12.00", "未使用", "", ""),
                            MemberCenterCouponUiState("立减券", "12.00", "未使用", "", ""),
                            MemberCenterCouponUiState("折扣券", "12.00", "未使用", "", "")
                        ),
                        consumptions = listOf(
                            MemberCenterMetricItemUiState("订单 完成 虾皇堡熟！", "+12.00"),
                            MemberCenterMetricItemUiState("订单 消费 吃了一个薯条", "+12.00"),
                            MemberCenterMetricItemUiState("充值 微信扫码", "11.00")
                        )
                    )
                )
            ),
            onAction = { _, _ -> }
        )
    }
}

/**
 * Replaces the member in place when its id exists and prepends it when not. An equal member
 * returns this, so writing the result back to a state holder does not create a new list.
 */
private fun MemberCenterUiState.upsertMember(member: MemberCenterMemberDetailUiState): MemberCenterUiState {
    val index = members.indexOfFirst { it.id == member.id }
    if (index < 0) {
        return copy(members = listOf(member) + members)
    }
    if (members[index] == member) return this
    return copy(
        members = members.toMutableList().apply {
            this[index] = member
        }
    )
}

private fun MemberCenterUiState.updateMemberEmail(
    memberId: Long,
    email: String
): MemberCenterUiState = copy(
    members = members.map { member ->
        if (member.id == memberId) {
            member.withEmailContact(email)
        } else {
            member
        }
    }
)

/**
 * Removes every EMAIL contact and appends one with the trimmed value at the end; contacts [PHONE,
 * EMAIL a] with " b " become [PHONE, EMAIL b].
 */
private fun MemberCenterMemberDetailUiState.withEmailContact(email: String): MemberCenterMemberDetailUiState {
    val normalizedEmail = email.trim()
    val nextContacts = contacts
        .filterNot { it.type == MemberCenterContactType.EMAIL } +
        MemberCenterContactItemUiState(
            type = MemberCenterContactType.EMAIL,
            value = normalizedEmail
        )
    return copy(contacts = nextContacts)
}

/**
 * Returns the first EMAIL contact's value, or an empty string when there is none, which the email
 * dialog reads as "not bound".
 */
private fun MemberCenterMemberDetailUiState.emailContactValue(): String {
    return contacts
        .firstOrNull { it.type == MemberCenterContactType.EMAIL }
        ?.value
        .orEmpty()
}

/**
 * A member that has just been created starts the recharge dialog with a zero balance, both as text
 * and as amount.
 */
private fun MemberCreateResult.toRechargeDialogUiState(): MemberRechargeDialogUiState {
    return MemberRechargeDialogUiState(
        memberId = memberId,
        memberName = input.name,
        phone = input.mobile,
        memberCode = input.memberCode,
        balanceText = "0",
        balanceAmount = BigDecimal.ZERO
    )
}

/**
 * Null fields become empty strings so the edit form never receives null text; the sex goes through
 * toMemberSexApiValue.
 */
private fun MemUserEntity.toMemberCreateFormInput(): MemberCreateFormInput {
    return MemberCreateFormInput(
        name = name.orEmpty(),
        mobile = mobile.orEmpty(),
        memberCode = userNo.orEmpty(),
        sex = sex.toMemberSexApiValue(),
        birthday = birthday.orEmpty(),
        address = address.orEmpty(),
        remark = remark.orEmpty()
    )
}

/**
 * Builds the edit form from the cached detail; birthday, address and sex come from contacts and
 * are empty when a contact is absent.
 */
private fun MemberCenterMemberDetailUiState.toMemberCreateFormInput(): MemberCreateFormInput {
    return MemberCreateFormInput(
        name = name,
        mobile = phone,
        memberCode = memberCode,
        sex = contactValue(MemberCenterContactType.SEX).toMemberSexApiValue(),
        birthday = contactValue(MemberCenterContactType.BIRTHDAY),
        address = contactValue(MemberCenterContactType.ADDRESS),
        remark = note
    )
}

private fun MemberCenterMemberDetailUiState.contactValue(type: MemberCenterContactType): String {
    return contacts.firstOrNull { it.type == type }?.value.orEmpty()
}

/**
 * The balance text is the first balance metric's value, with "0" when there is none or it is
 * blank; a blank name uses the fallback text.
 */
private fun MemberCenterMemberDetailUiState.toRechargeDialogUiState(
    unnamedMemberText: String
): MemberRechargeDialogUiState {
    return MemberRechargeDialogUiState(
        memberId = id,
        memberName = name.ifBlank { unnamedMemberText },
        phone = phone,
        memberCode = memberCode,
        balanceText = balances.firstOrNull()?.value.orEmpty().ifBlank { "0" },
        balanceAmount = balanceAmount
    )
}

/**
 * Formats the amount through CoreMoneyFormatter with trailing zeros trimmed.
 */
private fun java.math.BigDecimal.toRechargeAmountText(): String {
    return CoreMoneyFormatter.formatNumber(this, trimTrailingZeros = true)
}

private fun LazyListScope.MemberCenterMetricGrid(
    metrics: List<MemberCenterMetricItemUiState>,
    onMetricClick: ((MemberCenterMetricItemUiState) -> Unit)? = null
) {
    // Two metrics per row; the last row gets a spacer when the count is odd.
    val rowCount = (metrics.size + 1) / 2
    // Row keys combine the row index with the label pair, so repeated labels still give unique
    // keys. For example, 5 metrics give 3 rows, and the last row's
    // key ends with ":".
    items(
        count = rowCount,
        key = { rowIndex ->
            val left = metrics[rowIndex * 2]
            val right = metrics.getOrNull(rowIndex * 2 + 1)
            "member_metric_row:$rowIndex:${left.label}:${right?.label.orEmpty()}"
        },
        contentType = { "member_metric_row" }
    ) { rowIndex ->
        val left = metrics[rowIndex * 2]
        val right = metrics.getOrNull(rowIndex * 2 + 1)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(24.sdp),
            verticalAlignment = Alignment.Top
        ) {
            MemberCenterMetricItem(
                item = left,
                onClick = if (left.clickable && onMetricClick != null) {
                    // Remembered per handler and item so the click lambda is not rebuilt on every
                    // recomposition; non-clickable items or a missing handler get no click at all.
                    remember(onMetricClick, left) { { onMetricClick(left) } }
                } else {
                    null
                },
                modifier = Modifier.weight(1f)
            )
            if (right != null) {
                MemberCenterMetricItem(
                    item = right,
                    onClick = if (right.clickable && onMetricClick != null) {
                        remember(onMetricClick, right) { { onMetricClick(right) } }
                    } else {
                        null
                    },
                    modifier = Modifier.weight(1f)
                )
            } else {
                // Gives a lone last metric the same half width as paired ones.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * Renders the screen with no members, so the right panel shows the guide at a fixed 1120 by 720 dp
 * size.
 */
@Preview(
    showBackground = true,
    widthDp = 1120,
    heightDp = 720
)
@Composable
private fun MemberCenterGuidePreview() {
    OrderSystemTheme {
        MemberCenterScreen(
            state = previewMemberCenterUiState.copy(members = emptyList()),
            onAction = { _, _ -> }
        )
    }
}

// Builds a local member record from a freshly created member; the shop name is only
// filled in when the cached shop info belongs to the given shop.
private fun MemberCreateResult.toMemUserEntity(shopId: Long): MemUserEntity {
    // Arguments are positional, so their order has to match the MemUserEntity constructor; the
    // three balances start at BigDecimal.ZERO and the count at 0.
    return MemUserEntity(
        memberId,
        input.name,
        input.mobile,
        input.memberCode,
        null,
        null,
        null,
        null,
        null,
        input.sex,
        input.birthday,
        "POS",
        null,
        input.address,
        false,
        input.remark,
        shopId,
        ShopInfoManager.peekShopInfo()?.takeIf { it.id == shopId }?.name,
        BigDecimal.ZERO,
        BigDecimal.ZERO,
        BigDecimal.ZERO,
        0L,
        null,
        null,
        null,
        null,
        null
    )
}

/**
 * Generic readers that return a state's current value; each name only records which holder it is
 * used for.
 */
private fun <T> readCurrentSearchJob(state: State<T>): T = state.value

private fun <T> readIsActionMenuOpen(state: State<T>): T = state.value

private fun <T> readIsBenefitsExpanded(state: State<T>): T = state.value

private fun <T> readIsDetailReady(state: State<T>): T = state.value

private fun <T> readIsDetailVisible(state: State<T>): T = state.value

private fun <T> readIsSearchPending(state: State<T>): T = state.value

private fun <T> readIsSearchQueued(state: State<T>): T = state.value

private fun <T> readLastSearchQuery(state: State<T>): T = state.value

private fun <T> readLastSelectedName(state: State<T>): T = state.value

internal fun <T> readSelectedMemberId(state: State<T>): T = state.value

private fun <T> readSearchText(state: State<T>): T = state.value

/**
 * Generic writers that set a state's value; each name only records which holder it is used for.
 */
private fun <T> setActionMenuOpen(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setBenefitsExpanded(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setCurrentSearchJob(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setDetailLoading(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setDetailReady(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setDialogShown(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setLastSearchQuery(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setRechargeDialogState(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setSearchQueued(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setSearchText(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setSelectedMemberDetail(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setSelectedMemberId(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setSelectedTabName(state: MutableState<T>, value: T) {
    state.value = value
}
