/*
 * Forwards a pending QR payment session to the remote-confirmed payment projection coordinator,
 * which completes the scan payment projection.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.RemoteConfirmedPaymentProjectionCoordinator

/**
 * 将 pending 会话交给远端确认支付投影协调器，完成扫码支付投影。
 */
internal suspend fun durableCompleted(session: QrisPendingSession): Unit {
    RemoteConfirmedPaymentProjectionCoordinator.completeScanPaymentProjection(session)
}
