/*
 * Builds both submission lists from the same selected items and products: goods items are built
 * first and returned as the pair's first value, and package items are built second and returned as
 * its second value.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState

internal fun buildStartOrderSubmitItems(
    selectedItems: List<StartOrderSelectedItemUiState>,
    products: List<StartOrderProductUiState>
): Pair<List<OrderGoodsItemEntity>, List<OrderPackageItemEntity>> {
    return buildSubmitItems(
        selectedItems,
        products
    ) to buildSubmitPackageItems(
        selectedItems,
        products
    )
}
