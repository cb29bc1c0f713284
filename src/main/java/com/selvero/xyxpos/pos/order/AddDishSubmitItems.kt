/*
 * Builds the goods and package entities to submit from the selected items and the product list.
 * The result is a pair with goods first and packages second. The private overload does the work on
 * Dispatchers.Default, while the internal one runs on the caller's context.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.State
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.selvero.xyxpos.pos.bean.startorder.StartOrderPageUiState

private suspend fun addDishSubmitItems(
    selectedItemsSnapshot: List<StartOrderSelectedItemUiState>,
    latestProducts: State<List<StartOrderProductUiState>>
): Pair<List<OrderGoodsItemEntity>, List<OrderPackageItemEntity>> {
    return withContext(Dispatchers.Default) {
        buildSubmitItems(selectedItemsSnapshot, latestProducts.value) to
            buildSubmitPackageItems(selectedItemsSnapshot, latestProducts.value)
    }
}

/**
 * Reads selectedItems.value and pageState.products when called and does not switch dispatcher.
 */
internal suspend fun addDishSubmitItems(
    pageState: StartOrderPageUiState,
    selectedItems: State<List<StartOrderSelectedItemUiState>>,
): Pair<List<OrderGoodsItemEntity>, List<OrderPackageItemEntity>> =
    buildSubmitItems(selectedItems.value, pageState.products) to buildSubmitPackageItems(selectedItems.value, pageState.products)
