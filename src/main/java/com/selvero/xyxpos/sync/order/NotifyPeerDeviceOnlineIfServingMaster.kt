/*
 * Tells OrderSyncBridge that a known peer device is online. It first reloads that peer's current
 * backend identity, and returns quietly if no identity matches. A failed notification is logged
 * and never thrown to the caller, except for cancellation.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.PeerDeviceOnlineStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun notifyPeerDeviceOnlineIfServingMaster(
    knownIdentity: OrderSyncTaskService.PeerBackendDeviceIdentity,
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
) {
    // Stops before the identity lookup if the coroutine has already been cancelled.
    coroutineContext.ensureActive()
    // The identity is reloaded by the known device serial so that the notice carries the current
    // backend id and remaining memory, not the values in the cached identity.
    val current = OrderSyncTaskService.loadPeerBackendDeviceIdentity(
        expectedDeviceSn = knownIdentity.deviceSn,
        manager = manager,
        token = token,
    ) ?: return
    // runCatching also catches cancellation, which is why the failure branch checks the
    // exception's type before logging.
    runCatching {
        OrderSyncBridge.notifyPeerDeviceOnline(
            PeerDeviceOnlineStatus(
                backendDeviceId = current.backendDeviceId,
                deviceSn = current.deviceSn,
                remainingMemory = current.remainingMemory,
            ),
        )
    }.getOrElse {
        // Cancellation must propagate instead of being logged as a failure.
        if (it is CancellationException) {
            throw it
        }
        CoreLogger.e(
            "OrderSyncTaskService",
            "分机在线辅助通知未完成 identity=$current",
            it,
        )
    }
}
