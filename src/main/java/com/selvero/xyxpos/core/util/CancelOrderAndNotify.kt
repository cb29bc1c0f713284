/*
 * Cancels an order through the authoritative command path, then refreshes cached payment and table
 * state and queues cancellation prints. The loaded order seeds the CANCEL_ORDER mutation's
 * revision and source. The returned command id links the print jobs to that command. The caller's
 * captured scope token both guards the submit and scopes the table-cache refresh.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderCancellationInput
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderProcessDescriptionPolicy
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

suspend fun cancelOrderAndNotify(
    repository: LocalTableOrderRepository,
    orderId: Long,
    commandDatabase: CoreRoomDatabase,
    reason: String?,
    returnInventory: Boolean,
    printGuestTicket: Boolean,
    printKitchenTicket: Boolean,
    capturedScopeToken: ShopDataScopeToken
): Boolean {
    // A missing order returns false before any mutation, cache refresh or print happens.
    val order = repository.loadOrderById(orderId) ?: return false
    // Revision defaults to 0, and diner count is at least 1, so a recorded 0 diners becomes 1.
    // Only the pair's second element is kept.
    val result = OrderUtil.submitAuthoritativeOrder(
        database = commandDatabase,
        request = OrderMutationRequest(
            type = OrderMutationType.CANCEL_ORDER,
            orderId = orderId,
            baseOrderRevision = order.revision ?: 0,
            tableName = OrderUtil.resolveOrderTableName(orderId),
            items = emptyList(),
            orderSource = order.orderSource ?: "CASHIER",
            remark = OrderProcessDescriptionPolicy.normalizeReason(reason),
            dinerCount = repository.loadDeskRecordByOrderId(orderId)?.dinerNumber?.coerceAtLeast(1) ?: 1,
            cancelInput = OrderCancellationInput(
                returnInventory = returnInventory,
                printGuestTicket = printGuestTicket,
                printKitchenTicket = printKitchenTicket
            )
        ),
        expectedShopToken = capturedScopeToken
    ).second
    OrderUtil.refreshClosedOrderPaymentCache(orderId)
    OrderUtil.refreshCommittedTableCaches("cancel_order", capturedScopeToken, listOf(orderId))
    // Print jobs are queued only after the submit has returned and both caches are refreshed.
    OrderUtil.submitCancelOrderPrints(
        orderId = orderId,
        printGuestTicket = printGuestTicket,
        printKitchenTicket = printKitchenTicket,
        commandId = result.commandId
    )
    return true
}
