/*
 * Switches a quick order between dine-in without a table and take-out. It submits an
 * UPDATE_DINING_TYPE mutation, then refreshes table caches for that order. It returns true after
 * both steps, and false when the type is not allowed or the order cannot be loaded.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun updateQuickOrderType(
    orderId: Long,
    orderType: OrderType,
    repository: LocalTableOrderRepository,
    commandDatabase: CoreRoomDatabase,
    scopeToken: ShopDataScopeToken,
): Boolean {
    // Any other OrderType is rejected before the order is loaded or written.
    if (orderType !in setOf(OrderType.NO_TABLE_IN, OrderType.TAKE_OUT)) return false
    val order = repository.loadOrderById(orderId) ?: return false
    OrderUtil.submitAuthoritativeOrder(
        commandDatabase,
        OrderMutationRequest(type = OrderMutationType.UPDATE_DINING_TYPE, orderId = orderId, baseOrderRevision = order.revision ?: 0, tableName = "", items = emptyList(), orderSource = "CASHIER", orderType = orderType.apiValue),
        scopeToken,
    )
    OrderUtil.refreshCommittedTableCaches("order_type", scopeToken, listOf(orderId))
    return true
}
