/*
 * Sends an URGE_DISH mutation for a whole order, or for one item when itemId is given, then
 * refreshes table caches for that order. It returns false only when the order info cannot be
 * loaded.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun urgeDish(orderId: Long, repository: LocalTableOrderRepository, commandDatabase: CoreRoomDatabase, itemId: Long? = null, scopeToken: ShopDataScopeToken): Boolean {
    val order = repository.loadOrderInfoById(orderId) ?: return false
    OrderUtil.submitAuthoritativeOrder(
        commandDatabase,
        OrderMutationRequest(
            type = OrderMutationType.URGE_DISH,
            orderId = orderId,
            baseOrderRevision = order.revision ?: 0,
            deskId = order.deskRecordId,
            tableName = OrderUtil.resolveOrderTableName(orderId),
            items = emptyList(),
            orderSource = order.orderSource ?: "CASHIER",
            urgeItemId = itemId,
        ),
        scopeToken,
    )
    OrderUtil.refreshCommittedTableCaches("urge", scopeToken, listOf(orderId))
    return true
}
