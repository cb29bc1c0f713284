/*
 * Passes the handle currently held in the shared session reference to
 * OrderUtil.resetPaymentProcessing, without changing the reference itself.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionHandle
import com.selvero.xyxpos.core.util.OrderUtil

import kotlin.jvm.internal.Ref

internal suspend fun resetPaymentSessionProcessing(
    paymentSession: Ref.ObjectRef<OrderPaymentSessionHandle>
) {
    OrderUtil.resetPaymentProcessing(paymentSession.element)
}
