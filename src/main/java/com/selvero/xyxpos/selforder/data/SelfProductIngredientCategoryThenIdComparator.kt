/*
 * Orders ingredient options with a supplied comparator and breaks its ties by id. Two options
 * compare as equal only when that comparator returns 0 and their ids also match.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.selforder.bean.SelfProductIngredientOptionUiState

class SelfProductIngredientCategoryThenIdComparator<T : SelfProductIngredientOptionUiState>(
    private val categoryBeforeId: Comparator<SelfProductIngredientOptionUiState>,
) : Comparator<SelfProductIngredientOptionUiState> {
    override fun compare(a: SelfProductIngredientOptionUiState, b: SelfProductIngredientOptionUiState): Int {
        val first = categoryBeforeId.compare(a, b)
        return if (first != 0) first else compareValues(a.id, b.id)
    }
}
