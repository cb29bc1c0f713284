/*
 * Passes a String to updateMemberLoginVerificationInput on the bound SelfOrderActivity, exposing
 * that method as a function of one argument.
 */
package com.selvero.xyxpos.selforder.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdateMemberLoginVerificationInputRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    SelfOrderActivity::class.java,
    "updateMemberLoginVerificationInput",
    "updateMemberLoginVerificationInput(Ljava/lang/String;)V",
    0
), Function1<String, Any?> {
    override fun invoke(input: String) {
        (receiver as SelfOrderActivity).updateMemberLoginVerificationInput(input)
    }
}
