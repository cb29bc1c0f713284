/*
 * Lowers one ingredient option's count by one by putting a new map into the shared counts state,
 * so anything reading that state sees the change.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderIngredientOptionUiState

/**
 * 加料减数量。
 */
internal class IngredientDecrement(
    private val option: StartOrderIngredientOptionUiState,
    private val ingredientCounts: MutableState<Map<Long, Int>>
) : () -> Unit {
    override fun invoke() {
        ingredientCounts.value = ingredientCounts.value.updateCount(option.id, -1)
    }
}
