/*
 * Wraps OrderSyncTaskService.applyLocalConfig as a suspending step that applies the given config
 * under the committed shop token and returns the resulting runtime snapshot.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncRuntimeSnapshot
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

import kotlinx.coroutines.CoroutineScope

internal class DeviceAssignmentApplyLocalConfigSnapshot(
    private val activity: DeviceAssignmentActivity,
    private val config: SyncLocalDeviceConfig,
    private val committedToken: ShopDataScopeToken
) : suspend (CoroutineScope) -> SyncRuntimeSnapshot {
    override suspend fun invoke(scope: CoroutineScope): SyncRuntimeSnapshot {
        // The scope parameter is not used.
        return OrderSyncTaskService.applyLocalConfig(activity, config, committedToken)
    }
}
