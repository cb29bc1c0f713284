/*
 * Orders ingredient options by categoryId alone. Options in the same category compare as equal,
 * and a stable sort such as sortedWith keeps their input order.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.selforder.bean.SelfProductIngredientOptionUiState

class SelfProductIngredientCategoryComparator<T : SelfProductIngredientOptionUiState> : Comparator<SelfProductIngredientOptionUiState> {
    override fun compare(a: SelfProductIngredientOptionUiState, b: SelfProductIngredientOptionUiState) = compareValues(a.categoryId, b.categoryId)
}
