/*
 * Forwards one Boolean to toggleAllCartItemsSelected on the bound SelfOrderActivity; Z in the
 * descriptor is the JVM boolean type.
 */
package com.selvero.xyxpos.selforder.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ToggleAllCartItemsSelectedRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    SelfOrderActivity::class.java,
    "toggleAllCartItemsSelected",
    "toggleAllCartItemsSelected(Z)V",
    0
), Function1<Boolean, Any?> {
    override fun invoke(selected: Boolean) {
        (receiver as SelfOrderActivity).toggleAllCartItemsSelected(selected)
    }
}
