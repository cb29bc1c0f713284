/*
 * Removes the pending QRIS session for the event's shop, the activity's current order and the
 * given payment id.
 */
package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.core.data.payment.QrisPaymentResultEvent
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore

internal fun removeQrisPendingSession(event: QrisPaymentResultEvent, activity: SelfPayTypeActivity, eventPaymentId: Long) {
    QrisPendingSessionStore.remove(
        event.shopId,
        activity.orderId,
        eventPaymentId
    )
}
