/*
 * Binds deleteSelectedCartItems of one SelfOrderActivity into a parameterless function; arity 0
 * matches Function0 and the empty descriptor.
 */
package com.selvero.xyxpos.selforder.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class DeleteSelectedCartItemsRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    SelfOrderActivity::class.java,
    "deleteSelectedCartItems",
    "deleteSelectedCartItems()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (receiver as SelfOrderActivity).deleteSelectedCartItems()
    }
}
