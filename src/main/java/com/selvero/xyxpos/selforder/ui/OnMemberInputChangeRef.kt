/*
 * Passes a String argument unchanged to onMemberInputChange on the bound SelfOrderActivity, as a
 * one-argument function.
 */
package com.selvero.xyxpos.selforder.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class OnMemberInputChangeRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    SelfOrderActivity::class.java,
    "onMemberInputChange",
    "onMemberInputChange(Ljava/lang/String;)V",
    0
), Function1<String, Any?> {
    override fun invoke(input: String) {
        (receiver as SelfOrderActivity).onMemberInputChange(input)
    }
}
