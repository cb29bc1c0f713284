/*
 * Validates a QRIS terminal result and publishes it as the latest value of a StateFlow that
 * observers collect. publish is synchronized, so sequence numbers rise by exactly one per call,
 * with no gaps and no repeats. A StateFlow keeps only its newest value, so a slow collector may
 * skip events and see only the latest one. Any failed check throws before the sequence advances.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object QrisPaymentResultBridge {

    /**
     * Starts at 0, so the first published event has sequence 1.
     */
    private var latestSequence = 0L
    private val mutableResultEvent = MutableStateFlow<QrisPaymentResultEvent?>(null)

    val resultEvent: StateFlow<QrisPaymentResultEvent?> = mutableResultEvent.asStateFlow()

    @Synchronized
    fun publish(
        shopId: Long,
        orderId: Long,
        paymentId: Long?,
        transactionId: String?,
        source: QrisSessionSource,
        result: QrisPaymentTerminalResult
    ): QrisPaymentResultEvent {
        val currentShopId = ShopDataScope.requireCurrentShopId()
        require(shopId == currentShopId) {
            "QRIS 支付终态店铺不匹配：expected=$currentShopId, actual=$shopId"
        }
        require(orderId > 0L) {
            "QRIS 支付终态缺少有效订单编号：orderId=$orderId"
        }
        paymentId?.let { value ->
            require(value > 0L) {
                "QRIS 支付终态支付单号无效：paymentId=$value"
            }
        }
        // A blank or whitespace-only id becomes null, so "  " together with a null paymentId fails
        // the next check.
        val verifiedTransactionId = transactionId
            ?.trim()
            ?.takeIf { value -> value.isNotEmpty() }
        require(paymentId != null || verifiedTransactionId != null) {
            "QRIS 支付终态缺少支付单号和交易流水号"
        }
        // The sequence stops at Long.MAX_VALUE instead of overflowing to a negative value.
        check(latestSequence < Long.MAX_VALUE) {
            "QRIS 支付终态事件序号已耗尽"
        }
        latestSequence += 1L
        // The event takes its shopId from the current scope, which equals the argument once the
        // check above has passed.
        return QrisPaymentResultEvent(
            sequence = latestSequence,
            shopId = currentShopId,
            orderId = orderId,
            paymentId = paymentId,
            transactionId = verifiedTransactionId,
            source = source,
            result = result
        ).also { event ->
            mutableResultEvent.value = event
        }
    }
}
