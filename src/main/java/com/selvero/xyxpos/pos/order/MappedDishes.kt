/*
 * Maps stored goods rows to dish lines through OrderPageStateFactory.toOrderDishUiStateList. Order
 * details come from the separate argument, and only the package items are read from the loaded
 * state.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.pos.bean.order.OrderDishUiState
import com.selvero.xyxpos.pos.bean.order.OrderPackageChildUiState

fun mapDishes(
    orderItems: List<OrderGoodsItemEntity>,
    orderDetails: List<OrderInfoDetailEntity>,
    loadedState: OrderPageStateFactory.LoadedOrderPageState,
    packageChildrenByItemId: Map<Long, List<OrderPackageChildUiState>>
): List<OrderDishUiState> {
    return with(OrderPageStateFactory) {
        orderItems.toOrderDishUiStateList(
            orderDetails,
            loadedState.packageItems,
            packageChildrenByItemId
        )
    }
}
