/*
 * Wraps toggleMode on a bound SelfMemberEmailVerificationController as a parameterless function
 * usable as a callback.
 */
package com.selvero.xyxpos.selforder.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ToggleVerificationModeRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    SelfMemberEmailVerificationController::class.java,
    "toggleMode",
    "toggleMode()V",
    0
), Function0<Any?> {
    /**
     * The cast fails if the stored receiver is not that controller.
     */
    override fun invoke() {
        (receiver as SelfMemberEmailVerificationController).toggleMode()
    }
}
