/*
 * Refunds a stored order. It loads the order, builds a refund mutation request tied to the order's
 * revision and desk record, and submits it. It then refreshes the payment and table caches and
 * queues tickets. The ticket flags go both into the request and to the print calls, which reuse
 * the committed command's id.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderProcessDescriptionPolicy
import com.selvero.xyxpos.core.data.order.OrderRefundInput
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

suspend fun refundCompletedOrder(
    repository: LocalTableOrderRepository,
    orderId: Long,
    commandDatabase: CoreRoomDatabase,
    reason: String,
    returnInventory: Boolean,
    printGuestTicket: Boolean,
    printKitchenTicket: Boolean,
    shopToken: ShopDataScopeToken
): Boolean {
    // A missing order returns false before anything is submitted. Otherwise the result is true
    // once the steps below have run.
    val order = repository.loadOrderById(orderId) ?: return false
    // A missing revision defaults to 0 and a missing source to "CASHIER". The refund carries no
    // items, and its remark is the reason as normalized by the policy.
    val mutationRequest = OrderMutationRequest(
        type = OrderMutationType.REFUND_ORDER,
        orderId = orderId,
        baseOrderRevision = order.revision ?: 0,
        expectedDeskRecordId = order.deskRecordId,
        tableName = OrderUtil.resolveOrderTableName(orderId),
        items = emptyList(),
        orderSource = order.orderSource ?: "CASHIER",
        remark = OrderProcessDescriptionPolicy.normalizeReason(reason),
        refundInput = OrderRefundInput(
            returnInventory = returnInventory,
            printGuestTicket = printGuestTicket,
            printKitchenTicket = printKitchenTicket,
        ),
    )
    val commitResult = OrderUtil.submitAuthoritativeOrder(commandDatabase, mutationRequest, shopToken)
    val command = commitResult.second
    OrderUtil.refreshClosedOrderPaymentCache(orderId)
    OrderUtil.refreshCommittedTableCaches(
        action = "refund_order",
        token = shopToken,
        orderIds = listOf(orderId),
    )
    // The kitchen ticket goes through the cancel-print path with the guest flag forced off, so the
    // guest copy comes only from the refund print below.
    OrderUtil.submitCancelOrderPrints(
        orderId = orderId,
        printGuestTicket = false,
        printKitchenTicket = printKitchenTicket,
        commandId = command.commandId,
    )
    if (printGuestTicket) {
        OrderUtil.submitRefundOrderPrint(
            orderId = orderId,
            commandId = command.commandId,
        )
    }
    return true
}
