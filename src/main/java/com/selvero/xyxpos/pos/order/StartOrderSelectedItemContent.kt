/*
 * Draws one row of the start-order selected-items list, taking the item from items by index and
 * forwarding its click to onItemClick.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState

internal class StartOrderSelectedItemContent(
    private val items: List<StartOrderSelectedItemUiState>,
    private val selectedLineId: Long?,
    private val onItemClick: (StartOrderSelectedItemUiState) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // When selectedLineId is null no card is selected; when it is 42, only the item whose
        // lineId is 42 is highlighted.
        StartOrderSelectedItemCard(
            item = item,
            selected = selectedLineId != null && item.lineId == selectedLineId,
            onClick = { onItemClick(item) },
        )
    }
}
