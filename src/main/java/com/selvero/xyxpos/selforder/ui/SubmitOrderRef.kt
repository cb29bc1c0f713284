/*
 * Exposes submitOrder of one SelfOrderActivity as a parameterless function, casting the stored
 * receiver back when invoked.
 */
package com.selvero.xyxpos.selforder.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class SubmitOrderRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    SelfOrderActivity::class.java,
    "submitOrder",
    "submitOrder()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (receiver as SelfOrderActivity).submitOrder()
    }
}
