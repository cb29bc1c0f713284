/*
 * Optionally waits, then scans stored order-sync-required markers for the token's shop. For each
 * marker it advances the order's revision, signals a committed payment data change and enqueues an
 * order sync for the request's origin. One guard, which checks caller cancellation and that the
 * request is still current, runs before the scan and is handed into it. A failed scan is logged
 * and ends the wakeup, while cancellation propagates.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.OrderSyncRequiredMarkerScan
import com.selvero.xyxpos.core.data.order.OrderSyncRequiredMarkerStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal suspend fun orderRequiredMarkerWakeup(
    delayMillis: Long,
    token: ShopDataScopeToken,
    request: DeviceControlRequestContext,
    database: CoreRoomDatabase,
):Unit {
    // A zero or negative delayMillis skips the wait.
    if (delayMillis > 0) {
        delay(delayMillis)
    }
    val caller = coroutineContext
    val callerGuard: () -> Unit = {
        caller.ensureActive()
        request.requireCurrent()
    }
    // This first guard call stops a cancelled caller or stale request before any database work.
    callerGuard()
    val shopId = token.shopId
    // A scan failure becomes null here, and the elvis return ends the wakeup. Cancellation is
    // rethrown first so it is never logged as a scan failure.
    val scan: OrderSyncRequiredMarkerScan = try {
        OrderSyncRequiredMarkerStore.scan(database, token, callerGuard)
    } catch (error: Throwable) {
        if (error is CancellationException) {
            throw error
        }
        CoreLogger.e("OrderSyncTaskService", "订单同步提交标记扫描失败 shopId=$shopId", error)
        null
    } ?: return
    for (marker in scan.markers) {
        coroutineContext.ensureActive()
        // 每条标记处理前确认仍处于已发布的店铺绑定内。
        ShopDataScope.requirePublishedBinding(token)
        // The three calls use the marker's own shopId and orderId and have no catch, so an
        // exception stops processing of all remaining markers.
        OrderSyncBridge.advanceOrderRevision(listOf(marker.orderId), marker.shopId)
        OrderSyncBridge.notifyCommittedOrderPaymentDataChanged(marker.shopId)
        OrderSyncTaskService.enqueueOrderSyncForOrigin(database, marker.orderId, request)
    }
}
