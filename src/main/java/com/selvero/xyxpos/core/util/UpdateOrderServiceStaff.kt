/*
 * Changes an order's service staff, or records it on an open desk when no order exists yet. For an
 * existing order it submits an UPDATE_SERVICE_STAFF mutation against the order's revision, then
 * refreshes table caches for that order id. It returns the desk edit's result, Unit after an order
 * update, or null when neither an order nor a desk id is available.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.DeskEditingKind
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun updateOrderServiceStaff(
    orderId: Long?,
    repository: LocalTableOrderRepository,
    deskId: Long?,
    commandDatabase: CoreRoomDatabase,
    staffId: Long,
    staffName: String,
    scopeToken: ShopDataScopeToken,
): Any? {
    // The desk is tried when orderId is null or its lookup finds nothing.
    val order = orderId?.let(repository::loadOrderInfoById) ?: deskId?.let(repository::loadOrder)
    if (order == null) {
        // No order yet: record the staff on the open desk instead.
        deskId?.let { return OrderUtil.editOpenDesk(it, DeskEditingKind.SERVICE_STAFF, staffName, staffId) }
        return null
    }
    val nextOrderId = requireNotNull(order.id)
    OrderUtil.submitAuthoritativeOrder(
        commandDatabase,
        OrderMutationRequest(type = OrderMutationType.UPDATE_SERVICE_STAFF, orderId = nextOrderId, baseOrderRevision = order.revision ?: 0, tableName = "", items = emptyList(), serviceStaffId = staffId, serviceStaffName = staffName, orderSource = "CASHIER", orderType = order.orderType),
        scopeToken,
    )
    OrderUtil.refreshCommittedTableCaches("service_staff", scopeToken, listOf(nextOrderId))
    return Unit
}
