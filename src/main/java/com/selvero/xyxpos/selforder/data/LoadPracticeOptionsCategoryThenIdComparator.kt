/*
 * Adds a tie-break to another comparator: a nonzero previous result is returned unchanged, and
 * only ties go on to compare the practice options' ids.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.selforder.bean.SelfProductPracticeOptionUiState

internal class LoadPracticeOptionsCategoryThenIdComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousResult = previous.compare(a, b)
        if (previousResult != 0) return previousResult
        val aId = (a as SelfProductPracticeOptionUiState).id
        val bId = (b as SelfProductPracticeOptionUiState).id
        return compareValues(aId, bId)
    }
}
