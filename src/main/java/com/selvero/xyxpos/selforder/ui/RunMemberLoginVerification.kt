/*
 * Runs one member-login verification attempt for the self-order screen. It checks that the shop
 * data scope is unchanged before and after identity verification. The outcome is applied to the
 * activity's login state only while the attempt is still current. On success it sets the current
 * member and closes the member dialog. On failure it logs the error and puts the failure message
 * on the current verification state. A finally block clears the verifying flag and job when this
 * attempt still owns the verification state.
 */
package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.selforder.bean.SelfMemberLoginUiState
import com.selvero.xyxpos.selforder.bean.SelfMemberVerificationUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderMemberUiState
import java.util.concurrent.CancellationException

/**
 * If memberLoginVerificationRevision no longer equals expectedRevision, none of the state writes
 * below happen, so a stale attempt cannot overwrite a newer one.
 */
internal suspend fun SelfOrderActivity.runMemberLoginVerification(
    expectedRevision: Long,
    verifyingState: SelfMemberVerificationUiState,
    token: ShopDataScopeToken,
    state: SelfMemberVerificationUiState,
    failureMessage: String,
    member: SelfOrderMemberUiState,
) {
    try {
        // Only the shop scope checks and the identity verification count as a failed attempt.
        val result = try {
            ShopDataScope.requireUnchanged(token)
            verifySelfMemberIdentity(state, failureMessage)
            Result.success(ShopDataScope.requireUnchanged(token))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Result.failure(error)
        }
        result.onSuccess {
            // The pending member is compared by reference, so an equal but different member object
            // does not complete the login.
            if (showMemberDialog &&
                expectedRevision == memberLoginVerificationRevision &&
                pendingMemberForLogin === member
            ) {
                currentMember = member
                dynamicQrAuthorizedMemberId = null
                memberLoginVerificationJob = null
                closeMemberLoginVerification()
                memberLoginUiState = SelfMemberLoginUiState()
                showMemberDialog = false
            }
        }
        result.onFailure { error ->
            val currentVerification = memberLoginVerificationState
            if (currentVerification != null &&
                expectedRevision == memberLoginVerificationRevision
            ) {
                CoreLogger.e(
                    "SelfOrderActivity",
                    "会员登录验证失败 shopId=${token.shopId} memberId=${member.memberId} mode=${state.mode}",
                    error
                )
                memberLoginVerificationJob = null
                memberLoginVerificationState = currentVerification.copy(
                    verifying = false,
                    errorMessage = failureMessage
                )
            }
        }
    } finally {
        // Clear the verifying flag only if this attempt still owns the verification state.
        if (expectedRevision == memberLoginVerificationRevision) {
            val currentVerification = memberLoginVerificationState
            // The failure path stores a copy, so the state is no longer verifyingState and the
            // error message set there is kept.
            if (currentVerification === verifyingState) {
                memberLoginVerificationState = verifyingState.copy(verifying = false)
                memberLoginVerificationJob = null
            }
        }
    }
}
