package com.selvero.xyxpos.pos.member

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.member.MemberDetailSection
import com.selvero.xyxpos.core.data.member.MemberDetailUpdate
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.data.member.loadMemberDetailSections
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberDetailUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun readLongValue(state: MutableState<Long>): Long = state.value

private fun writeLongValue(state: MutableState<Long>, value: Long) {
    state.value = value
}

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
            // Clears the customer display only if it still shows this member.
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
    val currentMemberId = selectedMemberId.value
    if (currentMemberId != null && currentMemberId == memberId) {
        // Any change of the counter value marks refreshes started with the old value as stale.
        writeLongValue(memberDetailRefreshTrigger, readLongValue(memberDetailRefreshTrigger) + 1L)
    }
}

private fun onShopTokenCaptured(
    scope: CoroutineScope,
    memberId: Long,
    selectedMemberId: MutableState<Long?>,
    memberDetailRefreshTrigger: MutableState<Long>,
    token: ShopDataScopeToken,
    updatedMemberId: Long,
) {
    scope.launchIsolated {
        // Skips the refresh when the shop scope changed between capture and this callback.
        if (token != ShopDataScope.captureToken()) return@launchIsolated
        if (updatedMemberId != memberId) return@launchIsolated
        requestMemberDetailRefresh(selectedMemberId, memberDetailRefreshTrigger, updatedMemberId)
    }
}

private fun onSelectedMemberChanged(
    scope: CoroutineScope,
    selectedMemberId: MutableState<Long?>,
    memberDetailRefreshTrigger: MutableState<Long>,
    changedMemberIds: Set<Long>,
) {
    // With no member selected there is nothing to refresh.
    val memberId = selectedMemberId.value ?: return
    scope.launchIsolated {
        if (memberId in changedMemberIds) {
            requestMemberDetailRefresh(selectedMemberId, memberDetailRefreshTrigger, memberId)
        }
    }
}

internal suspend fun refreshMemberDetail(
    selectedMemberId: MutableState<Long?>,
    memberDetailRefreshTrigger: MutableState<Long>,
    runtimeUiState: MutableState<MemberCenterUiState>,
    context: Context,
    memberId: Long,
    refreshTrigger: Long,
) {
    // Captured before any fetch so results loaded under one shop scope are dropped if the scope
    // changes before they arrive.
    val token = ShopDataScope.captureToken()
    loadMemberDetailSections(
        {
            MemberRemoteRepository.fetchMemberById(memberId)
                ?: error("暂无会员")
        },
        {
            // Uses only the createTime of the first "OUT" record on a one-item page; null when
            // there is none.
            MemberRemoteRepository.fetchMemberBalanceList(
                pageNumber = 1,
                pageSize = 1,
                memberId = memberId,
                type = "OUT"
            ).firstOrNull()?.createTime
        },
        {
            MemberRemoteRepository.fetchMemberBalanceHistorySummary(memberId)
        },
        { update: MemberDetailUpdate ->
            // Retries until the member applied to is still the one held in the UI state.
            while (true) {
                if (!isRefreshCurrent(memberId, refreshTrigger, token, selectedMemberId, memberDetailRefreshTrigger)) {
                    return@loadMemberDetailSections
                }
                val currentMember = runtimeUiState.value.members.firstOrNull { it.id == memberId }
                    ?: return@loadMemberDetailSections
                // The merge runs off the main thread, so the selection, trigger, token or member
                // list may change before it returns; hence the second check below.
                val nextMember = withContext(Dispatchers.Default) {
                    currentMember.withDetailUpdate(update)
                }
                if (!isRefreshCurrent(memberId, refreshTrigger, token, selectedMemberId, memberDetailRefreshTrigger)) {
                    return@loadMemberDetailSections
                }
                // Commits only if the member in state is still the same instance that was
                // transformed; if another write replaced it meanwhile, the loop rereads it and
                // applies the update again, so that write is not lost.
                if (runtimeUiState.value.members.firstOrNull { it.id == memberId } === currentMember) {
                    runtimeUiState.value = runtimeUiState.value.upsertMember(nextMember)
                    // Keeps the session copy equal to the committed UI state.
                    MemberCenterScreenSession.uiState = runtimeUiState.value
                    return@loadMemberDetailSections
                }
            }
        },
        { section: MemberDetailSection, error: Throwable ->
            CoreLogger.e("mMember", "刷新会员详情失败 memberId=$memberId section=$section token=$token", error)
            // Failures from a stale refresh are still logged but never shown to the user.
            if (!isRefreshCurrent(memberId, refreshTrigger, token, selectedMemberId, memberDetailRefreshTrigger)) {
                return@loadMemberDetailSections
            }
            val fallbackMessageRes = when (section) {
                MemberDetailSection.PROFILE -> CoreR.string.core_ui_member_request_failed
                MemberDetailSection.CONSUMPTION -> R.string.pos_member_consumption_load_failed
                MemberDetailSection.HISTORY -> R.string.pos_member_history_load_failed
            }
            // Prefers the request's own failure text and falls back to a per-section message.
            val message = requestFailureTextOrNull(error)?.resolve(context)
                ?: context.getString(fallbackMessageRes)
            CoreProminentNoticeManager.showError(message)
        }
    )
}
