/*
 * Delegates the QRIS remote session reset to the same OrderUtil.resetPaymentProcessing call, with
 * no QRIS-specific step.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionHandle
import com.selvero.xyxpos.core.util.OrderUtil

private suspend fun resetQrisRemotePaymentProcessing(paymentSession: OrderPaymentSessionHandle) {
    OrderUtil.resetPaymentProcessing(paymentSession)
}
