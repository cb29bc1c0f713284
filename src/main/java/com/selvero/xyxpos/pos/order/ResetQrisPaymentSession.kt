/*
 * Resets payment processing for the session currently held in the shared reference.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionHandle
import com.selvero.xyxpos.core.util.OrderUtil

import kotlin.jvm.internal.Ref

internal suspend fun resetQrisPaymentSession(paymentSession: Ref.ObjectRef<OrderPaymentSessionHandle?>) {
    // The element is read at call time, so it may be null.
    OrderUtil.resetPaymentProcessing(paymentSession.element)
}
