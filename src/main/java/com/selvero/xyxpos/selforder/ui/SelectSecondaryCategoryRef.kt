/*
 * Has the same shape as the primary-category reference but targets selectSecondaryCategory,
 * passing one Long category id unchanged to the bound SelfOrderActivity.
 */
package com.selvero.xyxpos.selforder.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class SelectSecondaryCategoryRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    SelfOrderActivity::class.java,
    "selectSecondaryCategory",
    "selectSecondaryCategory(J)V",
    0
), Function1<Long, Any?> {
    override fun invoke(categoryId: Long) {
        (receiver as SelfOrderActivity).selectSecondaryCategory(categoryId)
    }
}
