/*
 * Runs a background loop that waits for the startup frame and then, every three seconds, refreshes
 * the master snapshot when this device is a ready host. Each pass also republishes the set of
 * directly reachable devices. A failed pass is logged and the loop continues until the scope is
 * cancelled.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun runDeviceDirectoryTidyLoop(scope: CoroutineScope) {
    CoreFirstFrameGate.awaitStartupDestinationFrame()
    while (scope.isActive) {
        runCatching {
            val localRuntimeState = OrderSyncTaskService.currentLocalRuntimeState()
            // A null runtime state or null flags count as not ready and skip the snapshot.
            if (localRuntimeState?.roleReady == true && localRuntimeState.isHost == true) {
                DeviceDirectoryRepository.masterSnapshot(false, ShopDataScope.captureToken())
            }
            val devices = OrderSyncTaskService.directlyReachableDevices()
            // Listeners are notified only when the reachable list differs from the last one
            // stored.
            if (DeviceDirectoryRepository.lastDirectDevices != devices) {
                DeviceDirectoryRepository.lastDirectDevices = devices
                CoreDeviceDirectory.notifyChanged()
            }
        }.onFailure { throwable ->
            // Cancellation must propagate; other failures are only logged.
            if (throwable is CancellationException) throw throwable
            CoreLogger.e("DeviceDirectory", "整理设备资料失败", throwable)
        }
        // The delay also follows failed passes, so a repeating error is logged at most every three
        // seconds.
        delay(3_000)
    }
}
