package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.State

import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.pos.bean.startorder.StartOrderPageUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState

/**
 * The first list holds goods lines and the second holds package lines. Both are built from the
 * same selection and pageState.products.
 */
internal suspend fun addDishSubmitItems(
    pageState: StartOrderPageUiState,
    selectedItems: State<List<StartOrderSelectedItemUiState>>,
): Pair<List<OrderGoodsItemEntity>, List<OrderPackageItemEntity>> = selectedItems.value
    .buildSubmitItems(pageState.products) to selectedItems.value.buildSubmitPackageItems(pageState.products)
