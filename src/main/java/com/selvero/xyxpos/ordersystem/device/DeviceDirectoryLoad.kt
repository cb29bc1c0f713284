/*
 * Builds the device list shown for the current shop. Without fetching it returns the saved local
 * devices. When fetching, a host device takes a master snapshot. Any other device asks the
 * directory leader for a snapshot while holding an exclusive slot, then applies the result. The
 * shop scope, the leader and the coroutine are re-checked before and after each slow step. Any
 * failure except cancellation falls back to the saved devices, but only if the shop scope is still
 * the same.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

internal suspend fun loadDeviceDirectory(
    fetch: Boolean,
    refreshNames: Boolean
): List<CoreDeviceRuntimeInfo> {
    if (!fetch) return DeviceDirectoryRepository.loadLocalDevices()
    // Captured once, so every later check compares against the shop scope as it was when the load
    // began.
    val token = ShopDataScope.captureToken()
    val context = coroutineContext
    return runCatching {
        // A null state throws inside runCatching, so the load falls back to saved devices.
        val localState = requireNotNull(OrderSyncTaskService.currentLocalRuntimeState())
        val directory = OrderSyncTaskService.deviceDirectoryLeader()
        if (directory == null) {
            DeviceDirectoryRepository.loadLocalDevices()
        } else {
            // A leader for another shop fails here and also leads to the fallback.
            require(directory.shopId == token.shopId)
            val controlRequest = if (localState.isHost == true) {
                null
            } else {
                OrderSyncTaskService.captureDeviceControlRequest(token)
            }
            val snapshot = if (localState.isHost == true) {
                DeviceDirectoryRepository.masterSnapshot(refreshNames, token)
            } else {
                DeviceDirectoryRepository.requests.runExclusive(token to directory) {
                    // Asks the leader for its snapshot and publishes it. The shop scope, the
                    // leader and the caller's context are checked before and after the request.
                    fetchLoadResult(
                        token = token,
                        fence = directory,
                        refreshNames = refreshNames,
                        request = controlRequest,
                        readingContext = context,
                    )
                }
            }
            ShopDataScope.requireUnchanged(token)
            // The leader must still be the same object before pruning commits anything.
            check(OrderSyncTaskService.deviceDirectoryLeader() == directory)
            val prunedSnapshot = DeviceDirectoryRepository.pruneExcludedDevices(
                value = snapshot,
                token = token,
                validateBeforePublish = context::ensureActive
            )
            // A null pruned snapshot yields an empty list, not saved devices.
            prunedSnapshot?.devices(localState.sn, OrderSyncTaskService.directlyReachableDevices()) ?: emptyList()
        }
    }.recoverCatching { throwable ->
        if (throwable is CancellationException) throw throwable
        // Fall back to the devices already saved for this shop
        ShopDataScope.requireUnchanged(token)
        CoreLogger.e("DeviceDirectory", "设备资料刷新失败，继续展示本店已保存资料 shopId=${token.shopId}", throwable)
        DeviceDirectoryRepository.loadLocalDevices()
    }.getOrThrow()
}
