/*
 * Renders one cart row of the cart sheet's lazy list, looked up by index in items. The row's
 * selection comes from whether its line id is in selectedLineIds. Its toggle, increment and
 * decrement callbacks are bound to that row's item.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState

internal class SelfOrderCartSheetItemContent(
    private val items: List<SelfOrderCartItemUiState>,
    private val selectedLineIds: Set<String>,
    private val cartItems: List<SelfOrderCartItemUiState>,
    private val onToggleCartItemSelected: (String, Boolean) -> Unit,
    private val onIncrementCartItem: (SelfOrderCartItemUiState) -> Unit,
    private val onDecrementCartItem: (SelfOrderCartItemUiState) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        val item = items[index]
        val isSelected = selectedLineIds.contains(item.lineId)
        // The divider is hidden from the last index of cartItems onward. With three cart items,
        // index 2 shows no divider.
        val isLast = index >= cartItems.lastIndex
        SelfOrderCartItemRow(
            state = item,
            selected = isSelected,
            showDivider = !isLast,
            onSelectedChange = { onToggleCartItemSelected(item.lineId, it) },
            onIncrement = { onIncrementCartItem(item) },
            onDecrement = { onDecrementCartItem(item) }
        )
    }
}
