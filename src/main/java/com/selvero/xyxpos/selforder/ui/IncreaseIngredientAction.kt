/*
 * Click callback that adds one unit to an ingredient option, but only when canIncreaseIngredient
 * approves given the current counts, the product quantity and the counts already in the cart.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.bean.SelfProductIngredientOptionUiState
import com.selvero.xyxpos.selforder.bean.SelfProductOptionDialogUiState

internal class IncreaseIngredientAction(
    private val product: SelfOrderProductUiState,
    private val option: SelfProductIngredientOptionUiState,
    private val uiState: SelfProductOptionDialogUiState,
    private val ingredientCounts: MutableState<Map<Long, Int>>,
    private val quantity: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // The check reads the state values at click time rather than when the action was built, so
        // it sees counts changed by earlier clicks.
        val canIncrease = canIncreaseIngredient(
            product = product,
            option = option,
            ingredientCounts = ingredientCounts.value,
            quantity = quantity.intValue,
            cartIngredientCountById = uiState.cartIngredientCountById
        )
        if (!canIncrease) return
        ingredientCounts.value = ingredientCounts.value.updateIngredientCount(
            optionId = option.id,
            delta = 1
        )
    }
}
