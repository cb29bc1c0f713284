/*
 * Forwards a Long category id to selectPrimaryCategory on the bound SelfOrderActivity; J in the
 * descriptor is the JVM long type.
 */
package com.selvero.xyxpos.selforder.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class SelectPrimaryCategoryRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    SelfOrderActivity::class.java,
    "selectPrimaryCategory",
    "selectPrimaryCategory(J)V",
    0
), Function1<Long, Any?> {
    override fun invoke(categoryId: Long) {
        (receiver as SelfOrderActivity).selectPrimaryCategory(categoryId)
    }
}
