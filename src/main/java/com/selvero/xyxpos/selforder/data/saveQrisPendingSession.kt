/*
 * Builds a pending QRIS session from a remote payment result and saves it in
 * QrisPendingSessionStore, stamped with the current wall-clock time.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore
import com.selvero.xyxpos.core.data.payment.QrisSessionSource
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import java.math.BigDecimal

internal fun saveQrisPendingSession(
    remotePayment: RemotePaymentResult,
    orderId: Long,
    methodId: Long,
    amount: BigDecimal,
    settlePaymentAsPaid: Boolean,
    paymentChannel: OrderPaymentChannelSnapshot
) {
    // The shop id comes from the remote result, not a scope token; the fifth argument starts at
    // zero, the sixth as null, and the source is always SELF.
    QrisPendingSessionStore.save(
        QrisPendingSession(
            remotePayment.shopId,
            orderId,
            methodId,
            amount,
            BigDecimal.ZERO,
            null,
            QrisSessionSource.SELF,
            settlePaymentAsPaid,
            paymentChannel,
            remotePayment,
            System.currentTimeMillis()
        )
    )
}
