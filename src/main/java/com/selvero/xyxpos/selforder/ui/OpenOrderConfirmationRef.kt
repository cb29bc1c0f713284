/*
 * Wraps openOrderConfirmation of one SelfOrderActivity as a parameterless function; invoke casts
 * the stored receiver back before calling it.
 */
package com.selvero.xyxpos.selforder.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class OpenOrderConfirmationRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    SelfOrderActivity::class.java,
    "openOrderConfirmation",
    "openOrderConfirmation()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (receiver as SelfOrderActivity).openOrderConfirmation()
    }
}
