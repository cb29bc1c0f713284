/*
 * Renders one row of a lazy dish list by reading the dish line at the given index and passing it
 * to StoreOrderDishLine.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDishLineUiState

private class StoreOrderDetailPanelItemContent(
    private val items: List<StoreOrderDishLineUiState>
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        StoreOrderDishLine(
            item
        )
    }
}
