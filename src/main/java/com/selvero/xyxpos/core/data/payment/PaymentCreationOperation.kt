/*
 * Holds a validated, immutable request to create a payment for one order revision. Construction
 * throws IllegalArgumentException as soon as any identity, amount, purpose or snapshot rule fails.
 */
package com.selvero.xyxpos.core.data.payment

import java.math.BigDecimal

/**
 * 不可变的支付创建操作。
 *
 * 这里保存创建支付所需的请求身份和支付方式快照。
 */
data class PaymentCreationOperation(
    val shopId: Long,
    val orderId: Long,
    val orderRevision: Long,
    val amount: BigDecimal,
    val paymentMethodId: Long,
    val payChannelId: Long?,
    val source: PaymentRequestSource,
    val purpose: PaymentCreationPurpose,
    val replacesPaymentId: Long?,
    val channelSnapshot: OrderPaymentChannelSnapshot,
    val requestFingerprint: String,
) {
    init {
        require(shopId > 0L) { "支付创建操作缺少有效店铺 ID" }
        require(orderId > 0L) { "支付创建操作缺少有效订单 ID" }
        require(orderRevision >= 0L) { "支付创建操作订单修订不能小于零" }
        require(amount > BigDecimal.ZERO) { "支付创建操作金额必须大于零" }
        require(paymentMethodId > 0L) { "支付创建操作缺少有效支付方式 ID" }
        require(payChannelId == null || payChannelId > 0L) { "支付创建操作渠道 ID 无效" }
        require(replacesPaymentId == null || replacesPaymentId > 0L) { "被替换支付 ID 必须大于零" }
        // Both sides must agree: ORDER_CHECKOUT with replacesPaymentId 7 fails, and so does
        // QRIS_REPLACEMENT with null.
        require((purpose == PaymentCreationPurpose.QRIS_REPLACEMENT) ==
            (replacesPaymentId != null)
        ) { "支付创建用途与被替换支付 ID 不一致" }
        // The channel IDs must match even when null, so a null request channel needs a null
        // snapshot channel.
        require(channelSnapshot.paymentMethodId == paymentMethodId &&
            channelSnapshot.channelId == payChannelId
        ) { "支付创建操作渠道快照与请求身份不一致" }
        // Only 64 lowercase hex characters pass, so uppercase digests are rejected.
        require(requestFingerprint.matches(Regex("[0-9a-f]{64}"))) { "支付创建请求指纹无效" }
    }

    /**
     * The fingerprint also serves as the operation ID.
     */
    val operationId: String
        get() = requestFingerprint
}
