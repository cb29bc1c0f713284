/*
 * Maps each package item id to its parsed children; items without an id are skipped, and items
 * without child data get empty lists.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.pos.bean.order.OrderPackageChildUiState

fun packageChildrenByItemId(
    loadedState: OrderPageStateFactory.LoadedOrderPageState
): Map<Long, List<OrderPackageChildUiState>> {
    return loadedState.packageItems.mapNotNull { item ->
        val id = item.id ?: return@mapNotNull null
        id to item.items?.toOrderPackageChildUiStates().orEmpty()
    }.toMap()
}
