/*
 * Passes a recovered QRIS payment session, with the activity's order id and amount, to the
 * repository.
 */
package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.selforder.data.SelfQrisPaymentSession

private suspend fun SelfPayTypeActivity.finalizeRecoveredPayment(
    session: SelfQrisPaymentSession
) {
    repository.finalizeRecoveredQrisPayment(
        orderId,
        payAmount,
        session
    )
}
