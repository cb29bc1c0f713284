package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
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
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberCenterActionButtonUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterContactType
import com.selvero.xyxpos.pos.bean.member.MemberCenterDetailTab
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberCardUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberDetailUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterUiState
import com.selvero.xyxpos.pos.bean.member.MemberCreateDialogUiState
import com.selvero.xyxpos.pos.bean.member.MemberCreateFormInput
import com.selvero.xyxpos.pos.bean.member.MemberEmailBindDialogUiState
import com.selvero.xyxpos.pos.bean.member.MemberRechargeDialogUiState
import com.selvero.xyxpos.pos.dialog.RequiredBusinessReasonDialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job

@Composable
private fun MemberCenterScreenContent(
    state: MemberCenterUiState,
    currentShopId: Long,
    onContentReady: () -> Unit,
    onMemberAction: (MemberCenterActionButtonUiState, MemberCenterMemberDetailUiState) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Runs on every composition, before any session field below is read to seed local state.
    MemberCenterScreenSession.ensureShop(currentShopId)
    // Rebuilt whenever state changes, but a copy cached in the session takes precedence over
    // state, so member list and QR results written back below survive leaving and reopening the
    // screen.
    var runtimeUiState by remember(state) {
        mutableStateOf(MemberCenterScreenSession.uiState ?: state)
    }
    var memberListLoading by remember { mutableStateOf(false) }
    var memberSearchJob by remember { mutableStateOf<Job?>(null) }
    var memberSearchJobKeyword by remember { mutableStateOf<String?>(null) }
    var memberListContentReady by remember { mutableStateOf(true) }
    var memberListEndReached by remember { mutableStateOf(MemberCenterScreenSession.memberListEndReached) }
    var currentPage by remember { mutableStateOf(MemberCenterScreenSession.currentPage) }
    var currentKeyword by remember { mutableStateOf(MemberCenterScreenSession.currentKeyword) }
    var memberSearchRequestSerial by remember { mutableStateOf(0) }
    var autoSearchInitialized by remember { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf(MemberCenterScreenSession.query) }
    var selectedMemberId by rememberSaveable { mutableStateOf<Long?>(MemberCenterScreenSession.selectedMemberId) }
    var createDialogVisible by remember { mutableStateOf(false) }
    var editTarget by remember { mutableStateOf<MemberCenterMemberDetailUiState?>(null) }
    var createFormInput by remember { mutableStateOf(MemberCreateFormInput()) }
    var memberActionSubmitting by remember { mutableStateOf(false) }
    var deactivateSubmitting by remember { mutableStateOf(false) }
    var deactivateTarget by remember { mutableStateOf<MemberCenterMemberDetailUiState?>(null) }
    var emailDialogState by remember { mutableStateOf<MemberEmailBindDialogUiState?>(null) }
    var rechargeDialogState by remember { mutableStateOf<MemberRechargeDialogUiState?>(null) }
    var selectedTabName by rememberSaveable { mutableStateOf(MemberCenterScreenSession.selectedTabName) }
    var benefitsRuleExpanded by rememberSaveable { mutableStateOf(MemberCenterScreenSession.benefitsRuleExpanded) }
    var rightPanelAttached by remember { mutableStateOf(false) }
    val latestOnContentReady by rememberUpdatedState(onContentReady)
    ContentDrawTrace(rightPanelAttached, "member_center", "scope=initial_panels")
    // Attach the right panel one frame after the first composition.
    CoreLaunchedEffect(Unit) {
        // Waits one frame so the first composition draws without the right panel.
        withFrameNanos { }
        rightPanelAttached = true
    }
    // Report readiness one frame after the right panel is attached.
    CoreLaunchedEffect(rightPanelAttached) {
        if (!rightPanelAttached) return@CoreLaunchedEffect
        // Waits one more frame after attaching, so readiness is reported only after both panels
        // have had a frame.
        withFrameNanos { }
        latestOnContentReady()
    }
    CoreLaunchedEffect(currentShopId, rightPanelAttached) {
        // The fetch waits until the right panel is attached and is skipped when QR content is
        // already present, for example when it was restored from the session.
        if (!rightPanelAttached || runtimeUiState.guide.registerQrContent.isNotBlank()) return@CoreLaunchedEffect
        runtimeUiState = runtimeUiState.copy(
            guide = runtimeUiState.guide.copy(
                registerQrPending = true,
                registerQrError = null,
            ),
        )
        // The pending flag is mirrored into the session before the request, so a recreated screen
        // shows the pending state rather than stale content.
        MemberCenterScreenSession.uiState = runtimeUiState
        try {
            val registerUrl = MemberRemoteRepository.fetchMemberRegisterUrl()
            runtimeUiState = runtimeUiState.copy(
                guide = runtimeUiState.guide.copy(
                    registerQrContent = registerUrl,
                    registerQrPending = false,
                    registerQrError = null,
                ),
            )
            MemberCenterScreenSession.uiState = runtimeUiState
        } catch (error: Throwable) {
            // Cancellation must propagate. A shop change or leaving the screen cancels this
            // effect, and that must not show the missing signup link error.
            if (error is CancellationException) throw error
            runtimeUiState = runtimeUiState.copy(
                guide = runtimeUiState.guide.copy(
                    registerQrContent = "",
                    registerQrPending = false,
                    registerQrError = context.getString(com.selvero.xyxpos.core.R.string.core_ui_member_signup_link_missing),
                ),
            )
            MemberCenterScreenSession.uiState = runtimeUiState
            CoreLogger.e("mMember", "会员中心获取注册链接失败 shopId=$currentShopId", error)
        }
    }
    val reloadMemberSearch: (String) -> Unit = { keyword ->
        memberSearchJob?.cancel()
        memberSearchJobKeyword = keyword
        memberSearchJob = scope.launchIsolated {
            memberListLoading = true
        }
    }
    // The lifecycle observer is registered once per owner, so it calls through this holder to
    // reach the latest lambda and its captured state.
    val latestReloadMemberSearch by rememberUpdatedState(reloadMemberSearch)
    val scannerLifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(scannerLifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && memberSearchJob == null) {
                latestReloadMemberSearch(MemberCenterScreenSession.currentKeyword)
            }
        }
        scannerLifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            scannerLifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    fun clearMemberSearchResults() {
        // Clearing also empties the list, resets paging to page 0 and drops the keyword, so the
        // next search starts from scratch.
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
        // Any running search is cancelled before the keyword is replaced, so an older search
        // cannot keep loading under a newer query.
        memberSearchJob?.cancel()
        memberSearchJob = null
        memberSearchJobKeyword = null
        // The keyword is trimmed, so a whitespace-only query counts as blank and clears the list
        // instead of searching.
        val searchKeyword = query.trim()
        // Selection, tab and rule expansion are reset both locally and in the session, so a new
        // search never shows the previous member's detail when the screen is reopened.
        selectedMemberId = null
        selectedTabName = MemberCenterDetailTab.defaultVisibleTab.name
        benefitsRuleExpanded = false
        MemberCenterScreenSession.selectedMemberId = null
        MemberCenterScreenSession.selectedTabName = MemberCenterDetailTab.defaultVisibleTab.name
        MemberCenterScreenSession.benefitsRuleExpanded = false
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
    // Null whenever the selected id is not in the current list, for example after a new search
    // replaces the members.
    val selectedMember = remember(members, selectedMemberId) {
        runtimeUiState.members.firstOrNull { it.id == selectedMemberId }
    }
    // One token per screen instance. Every publish to the customer display from this screen uses
    // it.
    val customerDisplayOwnerToken = remember { CustomerDisplayManager.createMemberContentToken() }
    CoreLaunchedEffect(selectedMember, customerDisplayOwnerToken) {
        publishToCustomerDisplay(selectedMember, context, customerDisplayOwnerToken)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    val latestSelectedMember by rememberUpdatedState(selectedMember)
    // Re-publishes the latest selected member on every resume. The observer reads it through
    // rememberUpdatedState because it is registered only once.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                publishToCustomerDisplay(latestSelectedMember, context, customerDisplayOwnerToken)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    val tab = remember(selectedTabName) { MemberCenterDetailTab.visibleTabOrDefault(selectedTabName) }
    var memberDetailRefreshTrigger by remember { mutableStateOf(0L) }
    DisposableEffect(currentShopId) {
        // Any member data change clears the selection and bumps the detail refresh trigger.
        val onMemberDataChanged: (ShopDataScopeToken, Long) -> Unit = { _, _ ->
            selectedMemberId = null
            memberDetailRefreshTrigger += 1L
        }
        MemberDataChangeSync.register(onMemberDataChanged)
        onDispose {
            // The same lambda instance must be unregistered, so it is created once per shop inside
            // this effect.
            MemberDataChangeSync.unregister(onMemberDataChanged)
        }
    }
    LifecycleAwareOrderSyncObserver(
        domain = "MemberCenter",
        notifySyncKey = { _ ->
            if (selectedMemberId != null) {
                memberDetailRefreshTrigger += 1L
            }
        },
    )
    val unnamedMemberText = stringResource(R.string.pos_unnamed_member)
    val memberListLoadingText = stringResource(R.string.pos_member_list_loading)
    // While loading, the loading text replaces the empty-search text, so an empty list is not
    // reported as "no results" mid-search.
    val displayedUiState = remember(runtimeUiState, memberListLoading, memberListLoadingText) {
        runtimeUiState.copy(
            emptySearchText = if (memberListLoading) memberListLoadingText else runtimeUiState.emptySearchText,
        )
    }
    val memberCards = remember(runtimeUiState.members) {
        runtimeUiState.members.map { member ->
            MemberCenterMemberCardUiState(
                id = member.id,
                name = member.name,
                memberCode = member.memberCode,
                phone = member.phone,
                sex = member.contacts.firstOrNull { it.type == MemberCenterContactType.SEX }?.value,
                nameResId = member.nameResId,
            )
        }
    }
    // The created member goes first and any existing entry with the same id is removed. For
    // example, [A(2), B(5)] plus a created member with id 5 gives [new(5), A(2)].
    fun upsertCreatedMember(entity: MemUserEntity): MemberCenterMemberDetailUiState {
        val createdMember = entity.toMemberDetailUiState()
        runtimeUiState = runtimeUiState.copy(
            members = listOf(createdMember) + runtimeUiState.members.filterNot { it.id == createdMember.id },
        )
        MemberCenterScreenSession.uiState = runtimeUiState
        // The new member becomes selected with the default tab, but only the uiState is written to
        // the session here.
        selectedMemberId = createdMember.id
        selectedTabName = MemberCenterDetailTab.defaultVisibleTab.name
        benefitsRuleExpanded = false
        return createdMember
    }
    fun requestMemberDetailRefresh(memberId: Long) {
        // Refreshes only if the recharged member is still the selected one. Otherwise the change
        // appears when that member is next shown.
        if (selectedMemberId == memberId) {
            memberDetailRefreshTrigger += 1L
        }
    }
    fun updateMemberEmail(memberId: Long, email: String) {
        runtimeUiState = runtimeUiState.copy(
            members = runtimeUiState.members.map { member ->
                if (member.id == memberId) member.copy(email = email) else member
            },
        )
    }
    CoreLaunchedEffect(currentShopId, scannerLifecycleOwner) {
        // Bumps the refresh trigger on every entry to RESUMED, including the first, so detail data
        // is reloaded after returning to the screen.
        scannerLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            memberDetailRefreshTrigger += 1L
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize(),
    ) {
        CoreAdaptiveSplitLayout(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.sdp(), vertical = 14.sdp()),
            leftWidthDp = 690f,
            leftWidthFraction = 0.35f,
            spacing = 18.dp,
            left = { leftModifier ->
                MemberCenterLeftPanel(
                    modifier = leftModifier,
                    ui = displayedUiState,
                    memberCards = memberCards,
                    query = query,
                    onQueryChange = { value -> query = value },
                    selectedMemberId = selectedMemberId,
                    onMemberSelected = { memberId ->
                        selectedMemberId = memberId
                        MemberCenterScreenSession.selectedMemberId = memberId
                    },
                    onOpenCreateDialog = { createDialogVisible = true },
                )
            },
            right = { rightModifier ->
                MemberCenterRightPanel(
                    modifier = rightModifier,
                    member = selectedMember,
                    selectedTab = tab,
                    onTabSelected = { selectedTab ->
                        selectedTabName = selectedTab.name
                        MemberCenterScreenSession.selectedTabName = selectedTab.name
                    },
                    benefitsRuleExpanded = benefitsRuleExpanded,
                    memberActionSubmitting = memberActionSubmitting,
                    deactivateSubmitting = deactivateSubmitting,
                    unnamedMemberName = unnamedMemberText,
                    onMemberAction = onMemberAction,
                )
            },
        )
        if (createDialogVisible) {
            MemberCreateDialog(
                onDismiss = { createDialogVisible = false },
                onCreate = { form ->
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
                onOpenRecharge = {},
            )
        }
        editTarget?.let { member ->
            MemberCreateDialog(
                MemberCreateDialogUiState(true, member.id),
                createFormInput,
                onDismiss = { editTarget = null },
                onCreate = { },
                onOpenRecharge = {},
            )
        }
        rechargeDialogState?.let { recharge ->
            MemberRechargeDialog(
                state = recharge,
                onDismiss = { rechargeDialogState = null },
                onRecharged = { requestMemberDetailRefresh(recharge.memberId) },
            )
        }
        emailDialogState?.let { emailDialog ->
            MemberEmailBindDialog(
                state = emailDialog,
                onDismiss = { emailDialogState = null },
                onValueChange = { email -> updateMemberEmail(emailDialog.memberId, email) },
            )
        }
        deactivateTarget?.let { member ->
            RequiredBusinessReasonDialog(
                title = stringResource(R.string.pos_deactivate),
                type = ShopNoteType.CANCEL_MEMBER_REASON,
                onDismiss = { deactivateTarget = null },
                onConfirm = { reason ->
                    deactivateTarget = null
                    deactivateMember(member, reason, context, scope)
                },
            )
        }
    }
}
