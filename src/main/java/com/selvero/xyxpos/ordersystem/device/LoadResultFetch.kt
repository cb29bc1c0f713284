/*
 * Fetches the device directory from the current leader over device control and publishes it under
 * the repository mutex. The shop scope and leader fence are checked before sending and again under
 * the lock once the response arrives. A reply that arrives after the shop or leader has changed
 * throws instead of being published. The stored source revision is updated after each publish.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal suspend fun fetchLoadResult(
    token: ShopDataScopeToken,
    fence: SyncLeaderFenceToken,
    refreshNames: Boolean,
    request: DeviceControlRequestContext?,
    readingContext: CoroutineContext
): DeviceDirectorySnapshot {
    ShopDataScope.requireUnchanged(token)
    // check throws IllegalStateException when the fence no longer equals the current directory
    // leader.
    check(OrderSyncTaskService.deviceDirectoryLeader() == fence)
    val payload = JSONObject()
        .put("shopId", token.shopId)
        .put("refreshNames", refreshNames)
    val response = OrderSyncTaskService.requestDeviceControl(
        fence.leaderSn,
        "DEVICE_DIRECTORY",
        payload,
        requireNotNull(request)
    )
    val snapshot = DeviceDirectoryRepository.mutex.withLock {
        // The leader may have changed while the response was in flight.
        ShopDataScope.requireUnchanged(token)
        check(OrderSyncTaskService.deviceDirectoryLeader() == fence) { "设备资料接收期间主机已变化" }
        DeviceDirectorySnapshot.decode(
            response,
            token.shopId,
            fence.leaderSn,
            fence.epoch
        ).also { snapshot ->
            DeviceDirectoryRepository.publish(snapshot, token, fence) { readingContext.ensureActive() }
            DeviceDirectoryRepository.sourceRevision = DeviceDirectorySourceRevision(
                snapshot.shopId,
                snapshot.leader,
                snapshot.epoch,
                snapshot.revision
            )
        }
    }
    return snapshot
}
