/*
 * Tries to release one queued payment-session row and, whenever the attempt is not accepted or
 * throws, asks the order sync service to reschedule pending releases before returning or
 * rethrowing. The release callback builds a new PaymentSessionReleaseAction for each call, bound
 * to the same database and shop token.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionReleaseQueue

internal suspend fun releaseOrderPaymentSessionAndSchedule(
    expectedShopToken: ShopDataScopeToken,
    database: CoreRoomDatabase,
    row: CoreKeyValueEntity,
    localSn: String
): Boolean {
    // Checks that the active shop scope still matches the token before the queue is touched.
    ShopDataScope.requireUnchanged(expectedShopToken)
    val accepted = try {
        OrderPaymentSessionReleaseQueue.attempt(
            database = database,
            token = expectedShopToken,
            row = row,
            sourceSn = localSn,
            release = { orderId, sessionId -> PaymentSessionReleaseAction(database, expectedShopToken)(orderId, sessionId) }
        )
    } catch (throwable: Throwable) {
        // Catches Throwable, so cancellation and errors also trigger a reschedule before being
        // rethrown unchanged.
        scheduleOrderPaymentSessionRelease(database, expectedShopToken, row)
        throw throwable
    }
    if (!accepted) {
        scheduleOrderPaymentSessionRelease(database, expectedShopToken, row)
    }
    return accepted
}

// Failures to schedule are logged only; the pending release row stays queued.
private fun scheduleOrderPaymentSessionRelease(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    row: CoreKeyValueEntity
) {
    try {
        // When no sync manager is set, scheduling is skipped without any log entry.
        val manager: MasterSlaveSyncManager? = OrderSyncTaskService.syncManager
        manager?.let {
            OrderSyncTaskService.schedulePaymentSessionReleases(database, token, it)
        }
    } catch (e: Exception) {
        CoreLogger.e(
            "OrderSyncTaskService",
            "支付释放补发调度失败，原待办保留 token=$token row=$row",
            e
        )
    }
}
