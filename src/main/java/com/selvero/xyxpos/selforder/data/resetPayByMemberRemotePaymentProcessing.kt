/*
 * Delegates the payment-processing reset for a PayByMember remote session to
 * OrderUtil.resetPaymentProcessing, adding nothing else.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionHandle
import com.selvero.xyxpos.core.util.OrderUtil

private suspend fun resetPayByMemberRemotePaymentProcessing(paymentSession: OrderPaymentSessionHandle) {
    OrderUtil.resetPaymentProcessing(paymentSession)
}
