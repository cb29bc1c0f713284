/*
 * Holds one payment creation attempt as an operation, an intent, an optional remote result and
 * risk hold details. Its init block rejects any combination whose parts disagree, so every
 * instance, including each one decode builds, satisfies these rules.
 */
package com.selvero.xyxpos.core.data.payment

/**
 * 支付创建操作、意图与远端支付结果的组合记录，构造时校验三者保持一致。
 */
data class PaymentCreationAttemptRecord(
    val operation: PaymentCreationOperation,
    val intent: PaymentCreationIntent,
    val remotePayment: RemotePaymentResult? = null,
    val riskHoldStatus: PaymentCreationRiskHoldStatus = PaymentCreationRiskHoldStatus.NOT_ACQUIRED,
    val riskHoldClearance: PaymentCreationRiskHoldClearance? = null,
    val isDeleted: Boolean = false,
    val deletedAt: Long = 0
) {
    init {
        require(intent.shopId == operation.shopId) { "支付创建记录店铺不匹配" }
        require(intent.orderId == operation.orderId) { "支付创建记录订单不匹配" }
        require(intent.orderRevision == operation.orderRevision) { "支付创建记录订单修订不匹配" }
        // compareTo ignores scale, so 10.0 and 10.00 match where equals would not.
        require(intent.amount.compareTo(operation.amount) == 0) { "支付创建记录金额不匹配" }
        // With no remote payment, the intent must have a null remotePaymentId. With one, the two
        // ids must be equal.
        require(remotePayment?.id == intent.remotePaymentId) { "支付创建记录远端支付 ID 不一致" }
        require(
            remotePayment == null ||
                intent.state in setOf(
                    PaymentCreationIntentState.REMOTE_BOUND,
                    PaymentCreationIntentState.SUCCEEDED,
                    PaymentCreationIntentState.EXPIRED,
                    PaymentCreationIntentState.CANCELED
                )
        ) {
            "尚未绑定远端支付时不能保存远端结果"
        }
        // RELEASED requires one of the terminal states SUCCEEDED, EXPIRED or CANCELED. This set is
        // narrower than the remote-result check above, which also allows REMOTE_BOUND.
        require(
            riskHoldStatus != PaymentCreationRiskHoldStatus.RELEASED ||
                intent.state in setOf(
                    PaymentCreationIntentState.SUCCEEDED,
                    PaymentCreationIntentState.EXPIRED,
                    PaymentCreationIntentState.CANCELED
                )
        ) {
            "非终态支付创建意图不能标记风险锁已解除"
        }
        if (riskHoldClearance != null) {
            // A clearance must carry the intent's attemptId as its clientRequestId, and it may
            // exist only once the intent is in a terminal state.
            require(riskHoldClearance.clientRequestId == intent.attemptId) {
                "支付风险锁解除凭据 requestId 不匹配"
            }
            require(
                intent.state in setOf(
                    PaymentCreationIntentState.SUCCEEDED,
                    PaymentCreationIntentState.EXPIRED,
                    PaymentCreationIntentState.CANCELED
                )
            ) {
                "支付风险锁解除凭据只能绑定终态意图"
            }
        }
    }
}
