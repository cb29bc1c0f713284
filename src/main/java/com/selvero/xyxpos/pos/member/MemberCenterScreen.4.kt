package com.selvero.xyxpos.pos.member

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.member.MemUserEntity
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberCenterDetailTab
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberDetailUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterUiState
import com.selvero.xyxpos.pos.bean.member.MemberCreateFormInput
import com.selvero.xyxpos.pos.bean.member.MemberEmailBindDialogUiState
import com.hjq.toast.Toaster
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

// A detail response is only applied while the same member is selected, no newer request was issued
// and the shop data scope has not changed.
private fun ShopDataScopeToken.isCurrentMemberDetailResponse(
    requestMemberId: Long,
    requestGeneration: Long,
    selectedMemberId: MutableState<Long?>,
    detailRequestGeneration: MutableState<Long>,
): Boolean {
    val selectedId = selectedMemberId.value
    return selectedId != null &&
        selectedId == requestMemberId &&
        detailRequestGeneration.value == requestGeneration &&
        ShopDataScope.captureTokenOrNull() == this
}

private fun upsertCreatedMember(
    uiState: MutableState<MemberCenterUiState>,
    memberSearchQuery: MutableState<String>,
    memberListEndReached: MutableState<Boolean>,
    selectedMemberId: MutableState<Long?>,
    selectedTabName: MutableState<String>,
    benefitsRuleExpanded: MutableState<Boolean>,
    entity: MemUserEntity,
): MemberCenterMemberDetailUiState {
    // The list holds exactly one entity, so first() always has an element.
    val member = listOf(entity).toMemberCenterDetailUiStates().first()
    uiState.value = uiState.value.upsertMember(member)
    // Every UI state change is copied into MemberCenterScreenSession so the session matches the
    // screen.
    MemberCenterScreenSession.uiState = uiState.value
    // Only when no search filter is active is the end-of-list flag set after inserting the new
    // member.
    if (memberSearchQuery.value.isBlank()) {
        memberListEndReached.value = true
        MemberCenterScreenSession.memberListEndReached = true
    }
    // The new member becomes selected on the default tab, with the benefits rule collapsed.
    selectedMemberId.value = member.id
    selectedTabName.value = MemberCenterDetailTab.defaultVisibleTab.name
    benefitsRuleExpanded.value = false
    MemberCenterScreenSession.selectedMemberId = member.id
    MemberCenterScreenSession.selectedTabName = MemberCenterDetailTab.defaultVisibleTab.name
    MemberCenterScreenSession.benefitsRuleExpanded = false
    return member
}

private fun updateMemberEmail(
    uiState: MutableState<MemberCenterUiState>,
    memberId: Long,
    email: String,
) {
    uiState.value = uiState.value.updateMemberEmail(memberId, email)
    MemberCenterScreenSession.uiState = uiState.value
}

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
            // Cancellation is rethrown so a cancelled scope is not treated as a failed fetch and
            // still stops the dialog from opening.
            if (e is CancellationException) throw e
            null
        }
        memberEditInitialInput.value = entity?.toMemberCreateFormInput() ?: member.toMemberCreateFormInput()
        memberEditDialogMember.value = member
    }
}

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
        email = email,
        titleRes = if (email.isBlank()) R.string.pos_bind_email else R.string.pos_edit_email,
        confirmTextRes = if (email.isBlank()) R.string.pos_bind_email else R.string.pos_save_email,
    )
}

private fun updateMemberDisabledStatus(
    context: Context,
    scope: CoroutineScope,
    memberActionMenuExpanded: MutableState<Boolean>,
    memberStatusSubmitting: MutableState<Boolean>,
    member: MemberCenterMemberDetailUiState,
    disabled: Boolean,
    reason: String? = null,
) {
    // The menu closes before the checks, so it also closes when the call returns early.
    memberActionMenuExpanded.value = false
    val currentlyDisabled = member.isDisabled
    // Requests that would not change the status only toast the current status and make no remote
    // call.
    if (disabled && currentlyDisabled) {
        Toaster.show(context.getString(R.string.pos_member_has_been_deactivated))
        return
    }
    if (!disabled && !currentlyDisabled) {
        Toaster.show(context.getString(R.string.pos_membership_is_enabled))
        return
    }
    // Ignores repeat taps while a status change is in flight; the flag is cleared only in the
    // finally block below.
    if (memberStatusSubmitting.value) {
        return
    }
    memberStatusSubmitting.value = true
    scope.launchIsolated {
        try {
            val result = try {
                val params = linkedMapOf<String, Any>("status" to disabled)
                if (disabled) {
                    // Disabling needs a reason; a null reason throws here, is caught below and
                    // shows the deactivation-failed toast.
                    params["remark"] = requireNotNull(reason).trim()
                }
                MemberRemoteRepository.updateMemberInfo(member.id, params)
                Result.success(Unit)
            } catch (e: Throwable) {
                // Rethrown so cancellation is not reported to the user as a failed status change.
                if (e is CancellationException) throw e
                Result.failure(e)
            }
            val error = result.exceptionOrNull()
            if (error == null) {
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
            // Runs on success, failure and cancellation, so the submit guard never stays stuck at
            // true.
            memberStatusSubmitting.value = false
        }
    }
}
