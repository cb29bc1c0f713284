/*
 * Validates a payment-creation intent during construction. Any instance that exists has a trimmed,
 * non-blank attemptId, positive IDs and amount, and a non-negative revision. Its remotePaymentId
 * is also consistent with its state. Any broken rule makes require throw IllegalArgumentException.
 */
package com.selvero.xyxpos.core.data.payment

import java.math.BigDecimal

/**
 * 支付创建意图的领域对象。
 *
 * [remotePaymentId] 为远端支付 ID：[PaymentCreationIntentState.PREPARED] 与
 * [PaymentCreationIntentState.REQUESTING] 状态不能携带，已绑定、成功或过期状态必须携带。
 */
data class PaymentCreationIntent(
    val attemptId: String,
    val shopId: Long,
    val orderId: Long,
    val orderRevision: Long,
    val amount: BigDecimal,
    val state: PaymentCreationIntentState,
    val remotePaymentId: Long? = null,
) {
    init {
        // An attemptId such as " a1" fails because trim changes it.
        require(attemptId.isNotBlank() && attemptId == attemptId.trim()) {
            "支付创建意图缺少规范的 attemptId"
        }
        require(shopId > 0L) { "支付创建意图缺少有效店铺 ID" }
        require(orderId > 0L) { "支付创建意图缺少有效订单 ID" }
        require(orderRevision >= 0L) { "支付创建意图订单修订不能小于零" }
        // BigDecimal compareTo ignores scale, so an amount of 0.00 fails and 0.01 passes.
        require(amount > BigDecimal.ZERO) { "支付创建意图金额必须大于零" }
        require(remotePaymentId == null || remotePaymentId > 0L) {
            "支付创建意图的远端支付 ID 必须大于零"
        }
        when (state) {
            PaymentCreationIntentState.PREPARED,
            PaymentCreationIntentState.REQUESTING -> require(remotePaymentId == null) {
                "支付创建意图尚未绑定远端支付，不能携带 remotePaymentId"
            }
            PaymentCreationIntentState.REMOTE_BOUND,
            PaymentCreationIntentState.SUCCEEDED,
            PaymentCreationIntentState.EXPIRED -> require(remotePaymentId != null) {
                "已绑定或成功的支付创建意图必须携带 remotePaymentId"
            }
            // CANCELED is left unchecked, so it may carry either a null or a positive
            // remotePaymentId.
            PaymentCreationIntentState.CANCELED -> Unit
        }
    }
}
