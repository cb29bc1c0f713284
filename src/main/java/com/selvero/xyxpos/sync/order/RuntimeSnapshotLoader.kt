/*
 * Sets the sync service's application context, ensures its manager exists, then builds a runtime
 * snapshot.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.sync.model.SyncRuntimeSnapshot

internal class RuntimeSnapshotLoader(
    private val context: Context,
) : suspend () -> SyncRuntimeSnapshot {
    override suspend operator fun invoke(): SyncRuntimeSnapshot {
        // Set first, before ensureManager runs on the next line.
        OrderSyncTaskService.applicationContext = context.applicationContext
        OrderSyncTaskService.ensureManager()
        return OrderSyncTaskService.buildRuntimeSnapshot()
    }
}
