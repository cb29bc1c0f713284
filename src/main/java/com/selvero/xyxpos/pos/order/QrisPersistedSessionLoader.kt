/*
 * Loads the persisted pending QRIS session for the event's shop and the active order, which may be
 * null.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.payment.QrisPaymentResultEvent
import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore
import kotlinx.coroutines.CoroutineScope

internal class QrisPersistedSessionLoader(
    private val event: QrisPaymentResultEvent,
    private val activeOrderId: Long,
) : suspend (CoroutineScope) -> QrisPendingSession? {
    override suspend operator fun invoke(scope: CoroutineScope): QrisPendingSession? {
        // The lookup is keyed by shop and order only, unlike the cleanup removal, which also takes
        // a payment id.
        return QrisPendingSessionStore.load(event.shopId, activeOrderId)
    }
}
