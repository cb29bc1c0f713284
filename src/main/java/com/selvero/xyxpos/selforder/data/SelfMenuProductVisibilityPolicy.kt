/*
 * A root category id of 0 shows every product; otherwise the product's category must be in the
 * effective set.
 */
package com.selvero.xyxpos.selforder.data

object SelfMenuProductVisibilityPolicy {
    fun isVisible(
        selectedRootCategoryId: Long,
        productCategoryId: Long,
        effectiveCategoryIds: Set<Long>
    ): Boolean {
        return selectedRootCategoryId == 0L || productCategoryId in effectiveCategoryIds
    }
}
