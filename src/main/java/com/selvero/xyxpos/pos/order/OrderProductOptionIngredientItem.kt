/*
 * Draws one ingredient row of a lazy list, picked by index. It reads the shared selected-count map
 * from ingredientCountsState on each composition and passes the row its count, its stock and
 * whether it may grow. The decrement and increment handlers get that same MutableState, plus the
 * inventory message state for increments, so their changes recompose this row. Each handler is
 * remembered against the inputs it captures.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selvero.xyxpos.pos.bean.startorder.StartOrderIngredientOptionUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import java.math.BigDecimal

/**
 * Holds the plain maps as fixed snapshots; only the two MutableState fields change between
 * compositions.
 */
internal class OrderProductOptionIngredientItem(
    private val items: List<StartOrderIngredientOptionUiState>,
    private val ingredientCurrentAvailableCounts: Map<Long, BigDecimal>,
    private val product: StartOrderProductUiState,
    private val ingredientSelectionAvailableCounts: Map<Long, BigDecimal>,
    private val editingIngredientCounts: Map<Long, Int>,
    private val ingredientCountsState: MutableState<Map<Long, Int>>,
    private val ingredientInventoryMessageState: MutableState<String?>,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ingredient = items[index]
        // With no entry for this id, the stock shown falls back to the ingredient's own
        // inventoryCount.
        val currentAvailableCount = ingredientCurrentAvailableCounts[ingredient.id]
            ?: ingredient.inventoryCount
        // An ingredient with no entry counts as zero selected.
        val optionCount = ingredientCountsState.value[ingredient.id] ?: 0
        // May be null; canIncrease then uses availableCountFor(editingIngredientCounts) instead.
        val selectionAvailableCount = ingredientSelectionAvailableCounts[ingredient.id]
        IngredientRow(
            ingredient = ingredient,
            currentAvailableCount = currentAvailableCount,
            optionCount = optionCount,
            canIncrease = product.canIncreaseIngredient(
                option = ingredient,
                counts = ingredientCountsState.value,
                availableCount = selectionAvailableCount
                    ?: ingredient.availableCountFor(editingIngredientCounts)
            ),
            onCountChange = remember(ingredientCountsState, ingredient) {
                // Keyed on the state and ingredient, so recomposition reuses one handler until
                // either changes.
                IngredientDecrement(
                    option = ingredient,
                    ingredientCounts = ingredientCountsState,
                )
            },
            onToggle = remember(
                ingredientSelectionAvailableCounts,
                ingredient,
                editingIngredientCounts,
                product,
                ingredientCountsState,
                ingredientInventoryMessageState,
                context
            ) {
                // Keyed on every value it captures, so a new map, product or context builds a new
                // handler rather than keeping an old one.
                IngredientIncrement(
                    ingredientSelectionAvailableCounts = ingredientSelectionAvailableCounts,
                    option = ingredient,
                    editingIngredientCounts = editingIngredientCounts,
                    product = product,
                    context = context,
                    ingredientCounts = ingredientCountsState,
                    ingredientInventoryMessage = ingredientInventoryMessageState,
                )
            }
        )
    }
}
