/*
 * Binds switchMember on a SelfOrderActivity into a no-argument function whose invoke simply
 * delegates to it.
 */
package com.selvero.xyxpos.selforder.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class SwitchMemberRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    SelfOrderActivity::class.java,
    "switchMember",
    "switchMember()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (receiver as SelfOrderActivity).switchMember()
    }
}
