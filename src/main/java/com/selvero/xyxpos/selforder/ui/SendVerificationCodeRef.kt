/*
 * Wraps send on a bound SelfMemberEmailVerificationController as a no-argument function; the owner
 * is that controller, not the activity.
 */
package com.selvero.xyxpos.selforder.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class SendVerificationCodeRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    SelfMemberEmailVerificationController::class.java,
    "send",
    "send()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (receiver as SelfMemberEmailVerificationController).send()
    }
}
