/*
 * Returns ordered counts as a Long-keyed map, computed by OrderProductCountMapper from the order
 * page's settlement goods and package items together with the start-order page's products.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderPageUiState

/**
 * 统计已点商品数量；没有 id 的结算明细不计入。
 */
internal fun loadOrderedCounts(
    orderPageState: OrderPageUiState,
    pageState: StartOrderPageUiState
): Map<Long, Int> {
    // Goods and package items are filtered alike before mapping.
    return OrderProductCountMapper.mapOrderedCounts(
        goodsItems = orderPageState.settlementItems.filter { it.id != null },
        packageItems = orderPageState.settlementPackageItems.filter { it.id != null },
        products = pageState.products
    )
}
