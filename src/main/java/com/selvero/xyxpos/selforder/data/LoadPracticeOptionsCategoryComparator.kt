/*
 * Orders practice options by categoryId alone, so options in the same category compare equal; an
 * element that is not a practice option throws ClassCastException.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.selforder.bean.SelfProductPracticeOptionUiState

internal class LoadPracticeOptionsCategoryComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aCategoryId = (a as SelfProductPracticeOptionUiState).categoryId
        val bCategoryId = (b as SelfProductPracticeOptionUiState).categoryId
        return compareValues(aCategoryId, bCategoryId)
    }
}
