/*
 * Makes verifyMemberLoginInput of one SelfOrderActivity callable as a no-argument function; invoke
 * returns Unit, which fits the Any? result type.
 */
package com.selvero.xyxpos.selforder.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class VerifyMemberLoginInputRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    SelfOrderActivity::class.java,
    "verifyMemberLoginInput",
    "verifyMemberLoginInput()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (receiver as SelfOrderActivity).verifyMemberLoginInput()
    }
}
