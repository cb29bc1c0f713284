/*
 * Splits a fixed snapshot of selected items into goods entities and package entities for
 * submission, using the product list held in a Compose State.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.State

import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState

private suspend fun buildSnapshotSubmitItemsPair(
    selectedItemsSnapshot: List<StartOrderSelectedItemUiState>,
    latestProducts: State<List<StartOrderProductUiState>>
): Pair<List<OrderGoodsItemEntity>, List<OrderPackageItemEntity>> {
    // The pair is ordered as goods items first, package items second. Both builders receive the
    // same snapshot list, so both halves describe one selection.
    return buildSubmitItems(
        selectedItems = selectedItemsSnapshot,
        products = latestProducts.value
    ) to buildSubmitPackageItems(
        selectedItems = selectedItemsSnapshot,
        products = latestProducts.value
    )
}
