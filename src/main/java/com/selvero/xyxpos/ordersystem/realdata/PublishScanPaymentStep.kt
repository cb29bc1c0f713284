/*
 * Hands a durable pending QRIS session to the remote-confirmed payment projection coordinator,
 * which publishes it as a scan payment.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.RemoteConfirmedPaymentProjectionCoordinator

private suspend fun publishScanPayment(
    durableSession: QrisPendingSession
) {
    RemoteConfirmedPaymentProjectionCoordinator.publishScanPayment(
        session = durableSession
    )
}
