/*
 * Runs member identity verification for a pending member payment and, on success, pays only if the
 * verification session and pending request are still the ones captured at the start. A stale
 * success is logged and dropped. A failure updates the verification UI state only when the session
 * is unchanged. Cancellation is rethrown.
 */
package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.selforder.bean.SelfMemberVerificationUiState

import java.util.concurrent.CancellationException

internal suspend fun SelfPayTypeActivity.verifyMemberPaymentInput(
    state: SelfMemberVerificationUiState,
    failureMessage: String,
    expectedSessionId: Long,
    paymentRequest: SelfMemberPaymentRequest
) {
    runCatching {
        verifySelfMemberIdentity(state, failureMessage)
    }
        // Cancellation is propagated instead of being treated as a verification failure
        .onFailure { if (it is CancellationException) throw it }
        .onSuccess {
            val currentState = memberVerifyState
            val pendingRequest = pendingMemberPaymentRequest
            // Verification suspends, so the session may have moved on meanwhile. For example, a
            // newer session changes memberVerificationSessionId away from expectedSessionId and
            // makes this result stale.
            if (
                expectedSessionId != memberVerificationSessionId ||
                currentState == null ||
                pendingRequest != paymentRequest ||
                !paymentRequest.matchesMember(currentState.memberId)
            ) {
                CoreLogger.e(
                    "SelfPayTypeActivity",
                    "自助会员支付验证成功但会话已变化 orderId=$orderId memberId=${paymentRequest.memberId}"
                )
                return@onSuccess
            }
            CoreLogger.i(
                "SelfPayTypeActivity",
                "自助会员支付验证成功，继续创建支付单 orderId=${paymentRequest.orderId} methodId=${paymentRequest.methodId} memberId=${paymentRequest.memberId}"
            )
            // Clears the job reference and closes the session with false before payMember starts
            // the payment with the verified request.
            memberVerificationActionJob = null
            closeMemberVerificationSession(false)
            payMember(paymentRequest)
        }.onFailure { error ->
            val currentState = memberVerifyState
            // A failure from an outdated or closed session is ignored entirely, without logging.
            if (expectedSessionId == memberVerificationSessionId && currentState != null) {
                CoreLogger.e(
                    "SelfPayTypeActivity",
                    "自助会员支付验证失败 orderId=$orderId memberId=${paymentRequest.memberId}",
                    error
                )
                // The error text is the request's failure text when one exists, otherwise the
                // caller's failureMessage. The verifying flag is also reset.
                memberVerifyState = currentState.copy(
                    verifying = false,
                    errorMessage = requestFailureTextOrNull(error)
                        ?.resolve(this@verifyMemberPaymentInput)
                        ?: failureMessage
                )
            }
        }
}
