/*
 * Finds the markers that flag orders as needing sync and freezes each one. Work stops as soon as
 * the coroutine is cancelled or the original control request is no longer current. Corrupt entries
 * from the scan are only logged. Markers can be narrowed to one order id. A failure on a single
 * marker, other than cancellation, is logged and the loop moves on. The public overload builds a
 * control request context and hands off to OrderSyncTaskService.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderSyncRequiredMarkerStore
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.yield
import com.selvero.xyxpos.sync.MasterSlaveSyncManager

internal suspend fun recoverOrderSyncRequiredMarkers(
    request: DeviceControlRequestContext,
    database: CoreRoomDatabase,
    originalRequest: DeviceControlRequestContext,
    orderIdFilter: Long?,
    currentConfig: SyncLocalDeviceConfig
) {
    val token: ShopDataScopeToken = request.token
    val context = coroutineContext
    // Combines coroutine cancellation with originalRequest's currency check, while the token comes
    // from request. It is passed into the scan and each freeze so they can stop mid-work.
    fun ensureCurrent() {
        context.ensureActive()
        originalRequest.requireCurrent()
    }
    ensureCurrent()
    val scan = OrderSyncRequiredMarkerStore.scan(
        database,
        token,
        ::ensureCurrent
    )
    ensureCurrent()
    scan.corruptions.forEach { corruption ->
        CoreLogger.e(
            "OrderSyncTaskService",
            "order sync required marker corrupt token=$token corruption=$corruption"
        )
    }
    // A null filter keeps every marker; a filter of 42 keeps only markers whose orderId is 42.
    val markers = scan.markers.filter { marker ->
        orderIdFilter == null || marker.orderId == orderIdFilter
    }
    // Markers are frozen in batches, yielding between batches.
    markers.chunked(500).forEach { batch ->
        batch.forEach { marker ->
            ensureCurrent()
            try {
                OrderSyncTaskService.freezeOrderSyncRequiredMarker(
                    database,
                    marker,
                    currentConfig,
                    token,
                    ::ensureCurrent
                )
            } catch (exception: CancellationException) {
                // Rethrown so the general catch below never swallows cancellation.
                throw exception
            } catch (exception: Exception) {
                CoreLogger.e(
                    "OrderSyncTaskService",
                    "order sync marker freeze failed token=$token marker=$marker",
                    exception
                )
                // Re-checks after a failure so that a stale request or cancellation ends the loop
                // instead of moving on to the next marker.
                ensureCurrent()
            }
        }
        // Runs once per batch of up to 500; for example, 1200 markers give batches of 500, 500 and
        // 200, and three yields.
        yield()
    }
}

suspend fun recoverOrderSyncRequiredMarkers(
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken
) {
    OrderSyncTaskService.recoverOrderSyncRequiredMarkers(
        database,
        OrderSyncTaskService.requireControlRequestContext(manager, token)
    )
}
