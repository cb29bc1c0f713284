/*
 * The outcome of refreshing a QRIS session: either already paid, or a refreshed active session.
 */
package com.selvero.xyxpos.core.data.payment

sealed interface QrisPaymentRefreshResult {
    data class AlreadyPaid(val paidSession: QrisPendingSession) : QrisPaymentRefreshResult
    data class Refreshed(val activeSession: QrisPendingSession) : QrisPaymentRefreshResult
}
