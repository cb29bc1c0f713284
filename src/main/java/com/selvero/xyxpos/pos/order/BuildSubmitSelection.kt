/*
 * Combines the current selection into the two lists an order submission takes: goods lines as the
 * pair's first element and package lines as its second, both built from the same selected items
 * and page product list.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.State

import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.pos.bean.startorder.StartOrderPageUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState

internal fun buildSubmitSelection(
    pageState: StartOrderPageUiState,
    selectedItems: State<List<StartOrderSelectedItemUiState>>,
): Pair<List<OrderGoodsItemEntity>, List<OrderPackageItemEntity>> {
    return buildSubmitItems(
        selectedItems = selectedItems.value,
        products = pageState.products,
    ) to buildSubmitPackageItems(
        selectedItems = selectedItems.value,
        products = pageState.products,
    )
}
