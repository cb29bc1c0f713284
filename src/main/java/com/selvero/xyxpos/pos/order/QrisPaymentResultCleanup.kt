/*
 * Clears local QRIS state for one payment once its result arrives. It first resets the order's
 * remote processing mark and then removes the stored pending session.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.payment.QrisPaymentResultEvent
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore
import com.selvero.xyxpos.core.util.OrderUtil
import kotlinx.coroutines.CoroutineScope

internal class QrisPaymentResultCleanup(
    private val event: QrisPaymentResultEvent,
    private val activeOrderId: Long,
    private val eventPaymentId: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Both calls use the event's shop with the active order id passed in and the same payment
        // id.
        OrderUtil.resetRemotePaymentProcessing(
            shopId = event.shopId,
            orderId = activeOrderId,
            paymentId = eventPaymentId,
        )
        QrisPendingSessionStore.remove(
            shopId = event.shopId,
            orderId = activeOrderId,
            paymentId = eventPaymentId,
        )
    }
}
