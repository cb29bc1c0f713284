/*
 * Renders one card per ingredient option inside a flow row, showing that option's count and wiring
 * its plus and minus buttons. Counts live in a shared map keyed by option id, and the product
 * quantity lives in a shared int state. The actions write their results back to that map. The plus
 * button's enable flag is computed here for display, and the increase action checks the same rule
 * again when clicked.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.bean.SelfProductIngredientOptionUiState
import com.selvero.xyxpos.selforder.bean.SelfProductOptionDialogUiState

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.SelfProductIngredientChips(
    options: List<SelfProductIngredientOptionUiState>,
    product: SelfOrderProductUiState,
    uiState: SelfProductOptionDialogUiState,
    ingredientCounts: MutableState<Map<Long, Int>>,
    quantity: MutableIntState
) {
    // An option with no entry in the count map is shown with a count of zero.
    options.forEach { option ->
        val quantityValue = ingredientCounts.value[option.id] ?: 0
        val canIncrease = canIncreaseIngredient(
            product = product,
            option = option,
            ingredientCounts = ingredientCounts.value,
            quantity = quantity.intValue,
            cartIngredientCountById = uiState.cartIngredientCountById
        )
        // Remembering the action keeps the same callback instance across recompositions until the
        // state holder or option changes, so the card gets a stable onDecrease.
        val decreaseAction = remember(ingredientCounts, option) {
            DecreaseIngredientAction(option, ingredientCounts)
        }
        // The keys cover every value the increase action captures, so a new product, quantity
        // holder or dialog state rebuilds it.
        val increaseAction = remember(
            product,
            option,
            ingredientCounts,
            quantity,
            uiState
        ) {
            IncreaseIngredientAction(
                product = product,
                option = option,
                uiState = uiState,
                ingredientCounts = ingredientCounts,
                quantity = quantity
            )
        }
        SelfProductIngredientCard(
            option = option,
            fallbackProduct = product,
            quantity = quantityValue,
            canIncrease = canIncrease,
            onDecrease = decreaseAction,
            onIncrease = increaseAction
        )
    }
}
