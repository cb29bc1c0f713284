/*
 * Exposes queryMember on a bound SelfOrderActivity as a no-argument function with a matching
 * empty-parameter descriptor.
 */
package com.selvero.xyxpos.selforder.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class QueryMemberRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    SelfOrderActivity::class.java,
    "queryMember",
    "queryMember()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (receiver as SelfOrderActivity).queryMember()
    }
}
