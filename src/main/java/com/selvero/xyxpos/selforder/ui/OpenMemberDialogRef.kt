/*
 * Makes openMemberDialog of a bound SelfOrderActivity callable as a no-argument function for use
 * where a callback is expected.
 */
package com.selvero.xyxpos.selforder.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class OpenMemberDialogRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    SelfOrderActivity::class.java,
    "openMemberDialog",
    "openMemberDialog()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (receiver as SelfOrderActivity).openMemberDialog()
    }
}
