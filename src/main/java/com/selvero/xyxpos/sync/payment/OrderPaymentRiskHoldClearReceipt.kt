/*
 * Records how a payment risk hold was cleared, so a repeated clear can be answered as already
 * applied. Authority receipts carry no holder or session, and ordinary receipts must name both.
 */
package com.selvero.xyxpos.sync.payment

import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearReason
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearance

internal data class OrderPaymentRiskHoldClearReceipt(
    val clientRequestId: String,
    val reason: PaymentCreationRiskHoldClearReason,
    val remotePaymentId: Long?,
    val evidenceReference: String?,
    val holderSn: String?,
    val sessionId: String?,
    val authorityClear: Boolean,
    val clearedAtMillis: Long
) {
    /**
     * Builds a PaymentCreationRiskHoldClearance from the shared fields and discards it, so any
     * checks in its construction also apply to this receipt.
     */
    init {
        PaymentCreationRiskHoldClearance(
            clientRequestId = clientRequestId,
            reason = reason,
            remotePaymentId = remotePaymentId,
            evidenceReference = evidenceReference
        )
        if (authorityClear) {
            require(holderSn == null && sessionId == null) {
                "权威支付风险锁解除回执不能伪装原持有会话"
            }
        } else {
            require(!holderSn.isNullOrBlank() && !sessionId.isNullOrBlank()) {
                "普通支付风险锁解除回执缺少原持有者强身份"
            }
        }
        require(clearedAtMillis > 0L) { "支付风险锁解除回执时间无效" }
    }

    /**
     * Matches a retry only if every field except clearedAtMillis agrees, so the same clearance
     * from another holder, session or authority mode does not count as applied.
     */
    fun matches(
        clearance: PaymentCreationRiskHoldClearance,
        expectedHolderSn: String?,
        expectedSessionId: String?,
        expectedAuthorityClear: Boolean
    ): Boolean = clientRequestId == clearance.clientRequestId &&
        reason == clearance.reason &&
        remotePaymentId == clearance.remotePaymentId &&
        evidenceReference == clearance.evidenceReference &&
        holderSn == expectedHolderSn &&
        sessionId == expectedSessionId &&
        authorityClear == expectedAuthorityClear
}
