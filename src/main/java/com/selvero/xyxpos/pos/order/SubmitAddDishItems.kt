/*
 * Builds goods-item and package-item entities from the same selected items and products and
 * returns them as one pair.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState

/**
 * Goods items are built before package items, because Kotlin evaluates the operands of to from
 * left to right.
 */
internal suspend fun buildSubmitItemsAndPackages(
    selectedItems: List<StartOrderSelectedItemUiState>,
    products: List<StartOrderProductUiState>
): Pair<List<OrderGoodsItemEntity>, List<OrderPackageItemEntity>> =
    buildSubmitItems(selectedItems, products) to
        buildSubmitPackageItems(selectedItems, products)
