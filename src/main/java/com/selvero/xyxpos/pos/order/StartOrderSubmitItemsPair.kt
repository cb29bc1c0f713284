/*
 * Builds the goods and package entities to submit from the selected items held in a Compose State
 * and the products in the page state.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.State

import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.pos.bean.startorder.StartOrderPageUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState

private suspend fun buildSubmitItemsPair(
    pageState: StartOrderPageUiState,
    selectedItems: State<List<StartOrderSelectedItemUiState>>
): Pair<List<OrderGoodsItemEntity>, List<OrderPackageItemEntity>> {
    // The first element comes from buildSubmitItems and the second from buildSubmitPackageItems.
    // Both take the same selection and product inputs.
    return buildSubmitItems(
        selectedItems = selectedItems.value,
        products = pageState.products
    ) to buildSubmitPackageItems(
        selectedItems = selectedItems.value,
        products = pageState.products
    )
}
