/*
 * Resets the order sync runtime for a shop rebind, using the expected binding generation and a
 * preparation check. The cleanup clears only the stored master state.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore

internal suspend fun resetForShopRebindTask(
    context: Context,
    expectedBindingGeneration: Long,
    validatePreparation: () -> Unit
) {
    val appContext = context.applicationContext
    OrderSyncTaskService.applicationContext = appContext
    OrderSyncTaskService.resetRuntimeForScopeChange(
        "shopRebind",
        expectedBindingGeneration,
        validatePreparation
    ) {
        // Unlike the unbind cleanup, this call takes no shop id.
        SyncLocalConfigStore(appContext).clearMasterState()
    }
}
