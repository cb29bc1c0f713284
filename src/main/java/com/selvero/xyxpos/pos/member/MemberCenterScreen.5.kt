package com.selvero.xyxpos.pos.member

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberCenterActionButtonUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterActionType
import com.selvero.xyxpos.pos.bean.member.MemberCenterDetailTab
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberDetailUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberListItemUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterUiState
import com.hjq.toast.Toaster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * 会员中心左栏：搜索框与会员列表。
 */
@Composable
private fun MemberCenterLeftPane(
    uiState: MemberCenterUiState,
    memberList: List<MemberCenterMemberListItemUiState>,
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
        // Both values are read here so the panel receives plain values, while the callbacks below
        // write back through the MutableState holders and MemberCenterScreenSession.
        val currentSearchText = readSearchText(searchText)
        val currentMemberId = readSelectedMemberId(selectedMemberId)
        MemberCenterLeftPanel(
            searchText = currentSearchText,
            uiState = uiState,
            memberList = memberList,
            selectedMemberId = currentMemberId,
            onSearchTextChanged = { value ->
                setSearchText(searchText, value)
                setSelectedTabName(selectedTab, MemberCenterDetailTab.defaultVisibleTab.name)
                setBenefitsExpanded(benefitsExpanded, false)
                MemberCenterScreenSession.setQuery(value)
                MemberCenterScreenSession.setSelectedTabName(MemberCenterDetailTab.defaultVisibleTab.name)
                MemberCenterScreenSession.setBenefitsRuleExpanded(false)
            },
            onConfirmSearch = {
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
            isLoading = readIsSearchPending(isSearchPending),
            isSearchQueued = readIsSearchQueued(isSearchQueued),
            isDetailContentReady = readIsDetailReady(isDetailReady),
            onRetrySearch = {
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
            onOpenCreateDialog = { setDialogShown(dialogShown, true) },
            onMemberClick = { memberId ->
                setSelectedMemberId(selectedMemberId, memberId)
                setSelectedTabName(selectedTab, MemberCenterDetailTab.defaultVisibleTab.name)
                setBenefitsExpanded(benefitsExpanded, false)
                MemberCenterScreenSession.setSelectedMemberId(memberId)
                MemberCenterScreenSession.setSelectedTabName(MemberCenterDetailTab.defaultVisibleTab.name)
                MemberCenterScreenSession.setBenefitsRuleExpanded(false)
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
    // The text is trimmed, so "  Ann " and "Ann" count as the same query in both reuse checks.
    val query = readSearchText(searchText).trim()
    setSelectedMemberId(selectedMemberId, null)
    setSelectedTabName(selectedTab, MemberCenterDetailTab.defaultVisibleTab.name)
    setBenefitsExpanded(benefitsExpanded, false)
    MemberCenterScreenSession.setSelectedMemberId(null)
    MemberCenterScreenSession.setSelectedTabName(MemberCenterDetailTab.defaultVisibleTab.name)
    MemberCenterScreenSession.setBenefitsRuleExpanded(false)
    // A blank query still clears the selection and resets the tab and benefits state above, but it
    // never starts a search.
    if (query.isBlank()) return

    // This is true only after a round for this same query has been queued and has finished
    // running: the pending flag is off and lastSelectedName still holds the query. Confirming the
    // same text again then starts nothing.
    val hasActiveSearchRound = readLastSelectedName(lastSelectedName) == query &&
        readIsSearchQueued(isSearchQueued) &&
        !readIsSearchPending(isSearchPending)

    // This is true while a round for this same query is still running: its job is active and the
    // pending flag is set. A repeated confirm reuses that job instead of starting another.
    val searchSameQueryAgain = readLastSearchQuery(lastSearchQuery) == query &&
        readCurrentSearchJob(currentSearchJob)?.isActive == true &&
        readIsSearchPending(isSearchPending)
    // A new round starts only when neither check holds, so a changed query always launches a new
    // job.
    if (!hasActiveSearchRound && !searchSameQueryAgain) {
        // The previous job is cancelled first. Otherwise a round for an older query could keep
        // writing shared state after the newer round has started.
        currentSearchJob.value?.cancel()
        // The query is recorded before the launch, so the same-query check compares against the
        // round that is about to run.
        setLastSearchQuery(lastSearchQuery, query)
        setCurrentSearchJob(currentSearchJob, scope.launchIsolated {
            MemberCenterDebugTrace.trace("CenterSearch:start query=$query")
            MemberCenterLeftPaneTrace.trace("搜索提交开始 query=${query.ifBlank { "空" }}")
            setSearchPending(isSearchPending, true)
            try {
                setSelectedMemberDetail(selectedDetail, null)
                setDetailLoading(isDetailLoading, false)
                MemberCenterLeftPaneTrace.trace("搜索提交入队 query=${query.ifBlank { "空" }}，等待服务端列表刷新")
                setSearchQueued(isSearchQueued, true)
                // lastSelectedName is set together with isSearchQueued. Once the finally block
                // clears the pending flag, these make hasActiveSearchRound true for this query.
                lastSelectedName.value = query
                setDetailReady(isDetailReady, true)
                setRechargeDialogState(rechargeDialogState, null)
                // The selection, tab and benefits state are reset again inside the job. This
                // overwrites any member picked between the commit and the moment the coroutine
                // runs.
                setSelectedMemberId(selectedMemberId, null)
                setSelectedTabName(selectedTab, MemberCenterDetailTab.defaultVisibleTab.name)
                setBenefitsExpanded(benefitsExpanded, false)
                MemberCenterScreenSession.setSelectedMemberId(null)
                MemberCenterScreenSession.setSelectedTabName(MemberCenterDetailTab.defaultVisibleTab.name)
                MemberCenterScreenSession.setBenefitsRuleExpanded(false)
                MemberCenterLeftPaneTrace.trace("搜索提交完成 query=${query.ifBlank { "空" }}")
            } catch (_: Exception) {
                MemberCenterLeftPaneTrace.trace("搜索提交失败 query=${query.ifBlank { "空" }}")
                Toaster.show(context.getString(R.string.pos_member_failed_system_load))
            } finally {
                // The finally block clears the pending flag on success, on failure and on
                // cancellation, so the left panel's isLoading never stays on.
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
    // This job is not stored in currentSearchJob, so a later committed search does not cancel it.
    scope.launchIsolated {
            MemberCenterDebugTrace.trace("CenterSearch:retry query=${MemberCenterScreenSession.selectedMemberName}")
        setSearchPending(isSearchPending, true)
            setSelectedMemberDetail(selectedDetail, null)
            setDetailLoading(isDetailLoading, false)
        setSearchQueued(isSearchQueued, true)
        setDetailReady(isDetailReady, true)
        setRechargeDialogState(rechargeDialogState, null)
        setSelectedMemberId(selectedMemberId, null)
        setSelectedTabName(selectedTab, MemberCenterDetailTab.defaultVisibleTab.name)
        setBenefitsExpanded(benefitsExpanded, false)
        MemberCenterScreenSession.setSelectedMemberId(null)
        MemberCenterScreenSession.setSelectedTabName(MemberCenterDetailTab.defaultVisibleTab.name)
        MemberCenterScreenSession.setBenefitsRuleExpanded(false)
            // Clearing lastSelectedName means the next confirm cannot match hasActiveSearchRound.
            // Committing even the same text after a retry therefore launches a fresh round.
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
    editDialogState: MutableState<Boolean>,
    editDraftState: MutableState<Boolean>,
    emailDialogState: MutableState<MemberEmailBindDialogUiState>,
    selectedDetail: MutableState<MemberCenterMemberDetailUiState?>,
    isUpdatingStatus: MutableState<Boolean>,
    paneModifier: Modifier
) {
        // The operation guide is read only while the detail is visible. Otherwise only the
        // first-frame shell is drawn.
        if (readIsDetailVisible(detailVisible)) {
            val guide = readUiState(uiState).guide
            val isBenefitsExpanded = readIsBenefitsExpanded(benefitsExpanded)
            MemberCenterRightPanel(
                operationGuide = guide,
                memberDetail = memberDetail,
                selectedTab = tab,
                onTabSelected = { detailTab ->
                    setSelectedTabName(selectedTab, detailTab.name)
                    MemberCenterScreenSession.setSelectedTabName(detailTab.name)
                    if (detailTab != MemberCenterDetailTab.BENEFITS) {
                        // The benefits expansion survives only while BENEFITS stays selected.
                        // Switching to any other tab collapses it, both on screen and in the
                        // session.
                        setBenefitsExpanded(benefitsExpanded, false)
                        MemberCenterScreenSession.setBenefitsRuleExpanded(false)
                    }
                },
                isBenefitsExpanded = isBenefitsExpanded,
                onToggleBenefitsExpanded = {
                    setBenefitsExpanded(benefitsExpanded, !readIsBenefitsExpanded(benefitsExpanded))
                    MemberCenterScreenSession.setBenefitsRuleExpanded(readIsBenefitsExpanded(benefitsExpanded))
                },
                onActionClick = { action, detail ->
                    when {
                        // The when branches are checked in order. The branch that requires a
                        // selected member must come before the bare type match, which only shows
                        // the select-a-member toast.
                        action.actionType == MemberCenterActionType.MEMBER_OPERATION && detail != null -> setActionMenuOpen(actionMenuOpen, !readIsActionMenuOpen(actionMenuOpen))
                        action.actionType == MemberCenterActionType.MEMBER_OPERATION -> Toaster.show(context.getString(R.string.pos_please_select_a_member_first))
                        // The operation menu is closed before the recharge dialog opens, so the
                        // two are never shown together.
                        action.actionType == MemberCenterActionType.RECHARGE && detail != null -> {
                            setActionMenuOpen(actionMenuOpen, false)
                            setRechargeDialogState(
                                rechargeDialogState,
                                detail.toRechargeDialogUiState(unnamedMemberText = unnamedMemberText)
                            )
                        }
                        action.actionType == MemberCenterActionType.RECHARGE -> Toaster.show(context.getString(R.string.pos_please_select_a_member_first))
                        else -> {
                            // Every other action closes the menu and is passed up unchanged. In
                            // that case detail may be null.
                            setActionMenuOpen(actionMenuOpen, false)
                            onActionClick(action, detail)
                        }
                    }
                },
                actionMenuExpanded = readIsActionMenuOpen(actionMenuOpen),
                onDismissActionMenu = { setActionMenuOpen(actionMenuOpen, false) },
                onActionMenuSelect = { action ->
                    val detail = memberDetail
                    if (detail == null) {
                        // A menu pick without a member closes the menu and shows a toast. It
                        // returns from the lambda only, not from the composable.
                        setActionMenuOpen(actionMenuOpen, false)
                        Toaster.show(context.getString(R.string.pos_please_select_a_member_first))
                        return@MemberCenterRightPanel
                    }
                    when (action) {
                        MemberOperationAction.EDIT_INFO -> openMemberEditDialog(
                            scope = scope,
                            actionMenuOpen = actionMenuOpen,
                            dialogVisible = editDialogState,
                            dialogReady = editDraftState,
                            memberDetail = detail
                        )
                        MemberOperationAction.EDIT_EMAIL -> openMemberEmailDialog(
                            actionMenuOpen = actionMenuOpen,
                            unnamedMemberText = unnamedMemberText,
                            emailDialogState = emailDialogState,
                            memberDetail = detail
                        )
                        // DISABLE does not change status here. It only stores the member in
                        // selectedDetail as the one awaiting disable. The status change happens in
                        // confirmMemberDisable, which takes the reason.
                        MemberOperationAction.DISABLE -> {
                            setActionMenuOpen(actionMenuOpen, false)
                            setSelectedMemberDetail(selectedDetail, detail)
                        }
                        // ENABLE changes status at once, without a confirm step. The action menu
                        // state is passed as the busy state.
                        MemberOperationAction.ENABLE -> updateMemberDisabledStatus(
                            context = context,
                            scope = scope,
                            busyState = actionMenuOpen,
                            updatingState = isUpdatingStatus,
                            memberDetail = detail,
                            disable = false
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
    // The pending member is cleared before the update starts. The update uses the memberDetail
    // argument, so clearing selectedDetail does not affect which member gets disabled.
    setSelectedMemberDetail(selectedDetail, null)
    // This passes disable = true together with the entered reason. ENABLE calls the same function
    // with disable = false and no reason.
    updateMemberDisabledStatus(context, scope, busyState, updatingState, memberDetail, true, reason)
}
