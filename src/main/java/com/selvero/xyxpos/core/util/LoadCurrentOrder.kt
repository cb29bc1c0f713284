/*
 * Reads one order from the local table-order repository, but only after confirming the shop data
 * scope still matches the caller's token.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

suspend fun loadCurrentOrder(
    shopToken: ShopDataScopeToken,
    repository: LocalTableOrderRepository,
    orderId: Long
): OrderInfoEntity? {
    // The scope check comes before the read, so the lookup only runs once it passes.
    ShopDataScope.requireUnchanged(shopToken)
    return repository.loadOrderInfoById(orderId)
}
