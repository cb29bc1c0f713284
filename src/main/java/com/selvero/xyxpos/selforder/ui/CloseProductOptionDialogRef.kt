/*
 * Wraps close on a bound SelfProductOptionDialogController as a no-argument function, so the
 * dialog can be dismissed through a callback.
 */
package com.selvero.xyxpos.selforder.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class CloseProductOptionDialogRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    SelfProductOptionDialogController::class.java,
    "close",
    "close()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (receiver as SelfProductOptionDialogController).close()
    }
}
