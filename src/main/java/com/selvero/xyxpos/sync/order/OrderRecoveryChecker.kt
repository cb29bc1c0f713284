/*
 * Recovers an order snapshot with the ORDER_RECOVERY reason and reports success only if recovery
 * returns true and the order then loads from the local repository; the load is skipped when
 * recovery fails.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun CoreRoomDatabase.orderRecoveryChecker(
    orderId: Long,
    token: ShopDataScopeToken
): Boolean {
    val requestContext = OrderSyncTaskService.captureDeviceControlRequest(token)
    return OrderSyncTaskService.recoverOrderSnapshot(
        database = this,
        orderId = orderId,
        context = requestContext,
        reason = "ORDER_RECOVERY"
    ) && LocalTableOrderRepository { this }.loadOrderById(orderId) != null
}
