/*
 * Loads a saved pending session keyed by both shop id and order id, unlike the order-id-only
 * lookup, using the same store.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore

internal fun SelfPaymentRepository.loadPersistedQrisSession(
    shopId: Long,
    orderId: Long,
): QrisPendingSession? {
    return QrisPendingSessionStore.load(
        shopId = shopId,
        orderId = orderId,
    )
}
