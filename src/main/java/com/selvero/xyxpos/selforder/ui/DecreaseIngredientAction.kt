/*
 * Click callback that lowers one ingredient option's count by one, writing the map returned by
 * updateIngredientCount back into the shared state.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.selforder.bean.SelfProductIngredientOptionUiState

internal class DecreaseIngredientAction(
    private val option: SelfProductIngredientOptionUiState,
    private val ingredientCounts: MutableState<Map<Long, Int>>
) : () -> Unit {
    override fun invoke() {
        ingredientCounts.value = ingredientCounts.value.updateIngredientCount(
            optionId = option.id,
            delta = -1
        )
    }
}
