/*
 * After settlement, queues a report of an order's current desk status, but only when
 * OrderSyncBridge.isHostProvider returns true. A null provider or a false result skips the report.
 * Failures are logged and swallowed, except cancellation, and this includes a stale shop binding
 * or a refused enqueue.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskStatusReportQueue
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

internal suspend fun notifyPostSettlementDeskStatus(
    expectedShopToken: ShopDataScopeToken,
    orderId: Long,
    database: CoreRoomDatabase
) {
    runCatching {
        // Throws if expectedShopToken is no longer the published binding, which stops the code
        // before anything is queued.
        ShopDataScope.requirePublishedBinding(expectedShopToken)
        if (OrderSyncBridge.isHostProvider?.invoke() == true) {
            val queued = DeskStatusReportQueue.enqueueCurrentForOrder(
                orderId = orderId,
                expectedShopToken = expectedShopToken,
                database = database
            )
            // A false enqueue result becomes an IllegalStateException, so it is logged like the
            // other failures.
            check(queued)
        }
    }.onFailure { throwable ->
        // Cancellation is propagated, not logged
        if (throwable is CancellationException) throw throwable
        CoreLogger.e("AutoTableClear", "结算桌态通知失败 orderId=$orderId token=$expectedShopToken", throwable)
    }
}
