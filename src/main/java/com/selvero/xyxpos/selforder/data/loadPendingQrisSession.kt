/*
 * Loads the pending QRIS session for an order by order id alone, with no shop filter.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore

internal fun SelfPaymentRepository.loadPendingQrisSession(orderId: Long): QrisPendingSession? =
    QrisPendingSessionStore.load(orderId)
