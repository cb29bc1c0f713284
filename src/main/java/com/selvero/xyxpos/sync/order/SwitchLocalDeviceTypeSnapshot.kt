/*
 * Switches the locally stored sync device type and returns the runtime snapshot that
 * OrderSyncTaskService produces when it applies the changed config.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.SyncRuntimeSnapshot

internal suspend fun switchLocalDeviceTypeSnapshot(
    context: Context,
    deviceTypeCode: String,
): SyncRuntimeSnapshot {
    val appContext = context.applicationContext
    // Stores the application context, not the passed one, on the shared OrderSyncTaskService
    // before the config is read or applied.
    OrderSyncTaskService.applicationContext = appContext
    // An unrecognised code throws IllegalStateException before any config is read or changed.
    val targetDeviceType = OrderSyncTaskService.toSyncDeviceTypeOrNull(deviceTypeCode)
        ?: error("unsupported device type: $deviceTypeCode")
    // Uses the in-memory config when present and otherwise loads an editable one; copy changes
    // only deviceType and keeps sn and every other field.
    val currentConfig = OrderSyncTaskService.localConfig ?: OrderSyncTaskService.loadEditableLocalConfig(appContext)
    val updatedConfig = currentConfig.copy(deviceType = targetDeviceType)
    CoreLogger.i(
        "OrderSyncTaskService",
        "switch local device type start sn=${currentConfig.sn}, " +
            "from=${currentConfig.deviceType}, to=$targetDeviceType",
    )
    return OrderSyncTaskService.applyLocalConfig(appContext, updatedConfig)
}
