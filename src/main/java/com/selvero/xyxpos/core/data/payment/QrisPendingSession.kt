/*
 * Holds a pending QRIS payment session, with settlement finalization defaulting on only for SELF
 * sources; construction throws IllegalArgumentException for non-positive ids, amount or timestamp,
 * or a snapshot of another method or non-scan channel.
 */
package com.selvero.xyxpos.core.data.payment

import java.math.BigDecimal

data class QrisPendingSession(
    val shopId: Long,
    val orderId: Long,
    val methodId: Long,
    val amount: BigDecimal,
    val changeAmount: BigDecimal,
    val deskId: Long?,
    val source: QrisSessionSource,
    val finalizeSettlement: Boolean = source == QrisSessionSource.SELF,
    val channelSnapshot: OrderPaymentChannelSnapshot,
    val remotePayment: RemotePaymentResult,
    val createdAtMillis: Long
) {
    init {
        require(shopId > 0L && orderId > 0L && methodId > 0L) { "QRIS 会话业务身份无效" }
        // compareTo ignores scale, so 0.00 also counts as zero.
        require(amount.compareTo(BigDecimal.ZERO) > 0 && createdAtMillis > 0L) { "QRIS 会话金额或创建时间无效" }
        require(channelSnapshot.paymentMethodId == methodId) { "QRIS 会话支付方式与渠道快照不匹配" }
        require(channelSnapshot.scanPayment) { "QRIS 会话渠道快照不是扫码支付" }
    }
}
