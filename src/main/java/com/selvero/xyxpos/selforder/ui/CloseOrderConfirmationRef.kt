/*
 * Turns closeOrderConfirmation on a given SelfOrderActivity into a no-argument function that can
 * be passed as a callback.
 */
package com.selvero.xyxpos.selforder.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class CloseOrderConfirmationRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    SelfOrderActivity::class.java,
    "closeOrderConfirmation",
    "closeOrderConfirmation()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (receiver as SelfOrderActivity).closeOrderConfirmation()
    }
}
