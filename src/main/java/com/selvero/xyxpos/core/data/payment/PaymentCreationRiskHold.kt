/*
 * Records a validated risk lock on a payment creation request. The lock ties the client request,
 * order revision, amount and fingerprint to a phase, and the constructor rejects any inconsistent
 * combination.
 */
package com.selvero.xyxpos.core.data.payment

import java.math.BigDecimal

/**
 * 支付创建的风险锁。
 *
 * 只有 REMOTE_BOUND 阶段才带有远端支付 ID。
 */
data class PaymentCreationRiskHold(
    val shopId: Long,
    val orderId: Long,
    val clientRequestId: String,
    val orderRevision: Long,
    val amount: BigDecimal,
    val source: PaymentRequestSource,
    val purpose: PaymentCreationPurpose,
    val requestFingerprint: String,
    val phase: PaymentCreationRiskHoldPhase,
    val remotePaymentId: Long? = null,
) {
    init {
        require(shopId > 0L) { "支付风险锁缺少有效店铺 ID" }
        require(orderId > 0L) { "支付风险锁缺少有效订单 ID" }
        // A client request ID with surrounding whitespace, such as " abc", fails even though it is
        // not blank.
        require(clientRequestId.isNotBlank() && clientRequestId == clientRequestId.trim()) {
            "支付风险锁缺少规范的客户端请求 ID"
        }
        require(orderRevision >= 0L) { "支付风险锁订单修订不能小于零" }
        require(amount > BigDecimal.ZERO) { "支付风险锁金额必须大于零" }
        require(requestFingerprint.matches(Regex("[0-9a-f]{64}"))) { "支付风险锁请求指纹无效" }
        require(remotePaymentId == null || remotePaymentId > 0L) { "支付风险锁支付 ID 无效" }
        // The check works both ways: REMOTE_BOUND with a null ID fails, and so does any other
        // phase with ID 5.
        require((phase == PaymentCreationRiskHoldPhase.REMOTE_BOUND) ==
            (remotePaymentId != null)
        ) { "支付风险锁阶段与远端支付 ID 不一致" }
    }
}
