/*
 * Raises one ingredient option's count by one when the product allows it. Otherwise it stores a
 * stock message in shared state and shows that message as a toast.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderIngredientOptionUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.hjq.toast.Toaster
import java.math.BigDecimal

/**
 * 加料加数量。
 */
internal class IngredientIncrement(
    private val ingredientSelectionAvailableCounts: Map<Long, BigDecimal>,
    private val option: StartOrderIngredientOptionUiState,
    private val editingIngredientCounts: Map<Long, Int>,
    private val product: StartOrderProductUiState,
    private val context: Context,
    private val ingredientCounts: MutableState<Map<Long, Int>>,
    private val ingredientInventoryMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The precomputed available count for this option is used first. Only when it is missing
        // is the count worked out from the counts being edited.
        val availableCount = ingredientSelectionAvailableCounts[option.id]
            ?: option.availableCountFor(editingIngredientCounts)
        if (
            product.canIncreaseIngredient(
                option = option,
                counts = ingredientCounts.value,
                availableCount = availableCount
            )
        ) {
            // Clears any earlier stock message so it does not stay on screen after a successful
            // increase.
            ingredientInventoryMessage.value = null
            ingredientCounts.value = ingredientCounts.value.updateCount(option.id, 1)
        } else {
            // Builds the message from the live counts and the same available count that failed the
            // check.
            ingredientInventoryMessage.value = context.buildIngredientInventoryMessage(
                product = product,
                option = option,
                counts = ingredientCounts.value,
                availableCount = availableCount
            )
            // Reads the message back from state and falls back to a blank toast if it is null.
            Toaster.show(ingredientInventoryMessage.value ?: "")
        }
    }
}
