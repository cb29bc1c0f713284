/*
 * Resets the order sync runtime when the device is unbound from a shop. The service is given the
 * expected binding generation and a preparation check, and the cleanup clears that shop's local
 * sync config.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore

internal suspend fun resetForDeviceUnbindTask(
    context: Context,
    shopId: Long,
    expectedBindingGeneration: Long,
    validatePreparation: () -> Unit
) {
    val appContext = context.applicationContext
    // The application context is stored on the service before the reset starts, so the shared
    // runtime does not keep the caller's context.
    OrderSyncTaskService.applicationContext = appContext
    OrderSyncTaskService.resetRuntimeForScopeChange(
        "deviceUnbind shopId=$shopId",
        expectedBindingGeneration,
        validatePreparation
    ) {
        SyncLocalConfigStore(appContext).clearForDeviceUnbind(shopId)
    }
}
