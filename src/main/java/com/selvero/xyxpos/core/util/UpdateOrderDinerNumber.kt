/*
 * Turns a diner-count change into one UPDATE_DINERS order mutation: it loads the order for its
 * revision, submits the request through OrderUtil under the given shop token, then refreshes the
 * table caches for that one order.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Submits the new diner count as an UPDATE_DINERS command. False when the order cannot be loaded.
 */
internal suspend fun updateOrderDinerNumberInTransaction(
    repository: LocalTableOrderRepository,
    orderId: Long,
    commandDatabase: CoreRoomDatabase,
    dinerNumber: Int,
    scopeToken: ShopDataScopeToken,
): Boolean {
    val order = repository.loadOrderById(orderId) ?: return false
    // An order without a revision is submitted with base revision 0, and the table name is sent
    // blank.
    OrderUtil.submitAuthoritativeOrder(
        commandDatabase,
        OrderMutationRequest(type = OrderMutationType.UPDATE_DINERS, orderId = orderId, baseOrderRevision = order.revision ?: 0, tableName = "", items = emptyList(), orderSource = "CASHIER", dinerCount = dinerNumber),
        scopeToken,
    )
    OrderUtil.refreshCommittedTableCaches("diners", scopeToken, listOf(orderId))
    return true
}
