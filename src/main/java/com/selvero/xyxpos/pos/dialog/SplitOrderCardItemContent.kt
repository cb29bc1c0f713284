/*
 * Renders one split-order card in a lazy list, marking it selected when its sort is among the move
 * targets, and passes the shared item selection and callbacks through unchanged.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selvero.xyxpos.pos.bean.order.SplitOrderCardData

private class SplitOrderCardItemContent(
    private val items: List<SplitOrderCardData>,
    private val selectedItemKeys: Set<String>,
    private val moveTargetSorts: Set<Int>,
    private val onToggleItem: (String) -> Unit,
    private val onMoveToTargetCard: (Int) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]
        SplitOrderCard(
            card = item,
            selectedItemKeys = selectedItemKeys,
            selected = item.sort in moveTargetSorts,
            onToggleItem = onToggleItem,
            onMoveToTargetCard = onMoveToTargetCard,
        )
    }
}
