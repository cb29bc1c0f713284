/*
 * Runs the steps that follow saving an order. It first finalizes the inventory locks held by the
 * owner id, then enqueues print requests, both under the same shop token. A finalize failure is
 * only logged and does not stop printing. The return is the print enqueue error, or null when
 * enqueueing was skipped or did not throw.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState
import com.selvero.xyxpos.pos.device.PosDeviceMode
import kotlin.coroutines.cancellation.CancellationException

/**
 * 订单保存后完成库存锁定并入队打印；库存失败只记录日志，返回打印入队的异常
 */
suspend fun printFailure(
    submittedOrderId: Long,
    inventoryLockOwnerId: String,
    inventoryLockShopToken: ShopDataScopeToken,
    printingEnabled: Boolean,
    context: Context,
    deskId: Long?,
    printGuestTicket: Boolean,
    printKitchenTicket: Boolean,
    selectedItems: List<StartOrderSelectedItemUiState>,
    products: List<StartOrderProductUiState>,
): Throwable? {
    runCatching {
        finalizeSubmittedInventoryLocks(
            inventoryLockOwnerId = inventoryLockOwnerId,
            traceSource = "create_order",
            expectedShopToken = inventoryLockShopToken,
        )
    }.exceptionOrNull()?.also {
        // Cancellation is rethrown so that runCatching does not swallow coroutine cancellation.
        if (it is CancellationException) throw it
        logOrderPagePostCommitFailure(
            "OrderInv",
            "order saved but inventory finalize failed orderId=$submittedOrderId owner=$inventoryLockOwnerId",
            it,
        )
    }
    return runCatching {
        // Printing is skipped when it is disabled or when this is a waiter device.
        if (!printingEnabled || PosDeviceMode.isWaiterDevice(context)) {
            null
        } else {
            // Guest tickets print only for desk orders, so a quick order never gets one even when
            // it is requested.
            enqueueOrderPrintRequests(
                orderId = submittedOrderId,
                printGuestTicket = deskId != null && printGuestTicket,
                printKitchenTicket = printKitchenTicket,
                labelItems = selectedItems,
                labelProducts = products,
                expectedShopToken = inventoryLockShopToken,
            )
        }
    }.exceptionOrNull()?.also { if (it is CancellationException) throw it }
}
