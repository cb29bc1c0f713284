/*
 * Gathers the values the assignment screen reads on resume: the editable local config, whether
 * local device info is stored, and the local LAN address.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

import kotlinx.coroutines.CoroutineScope

internal class DeviceAssignmentOnResumeLocalSnapshot(
    private val activity: DeviceAssignmentActivity
) : suspend (CoroutineScope) -> Triple<SyncLocalDeviceConfig, Boolean, String> {
    override suspend fun invoke(scope: CoroutineScope): Triple<SyncLocalDeviceConfig, Boolean, String> {
        // The three values are read in argument order, left to right, inside one suspending call.
        return Triple(
            OrderSyncTaskService.loadEditableLocalConfig(activity),
            DeviceBindingStore.hasLocalDeviceInfo(activity),
            OrderSyncTaskService.resolveLocalLanAddress()
        )
    }
}
