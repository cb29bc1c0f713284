/*
 * Waits for business data, then refreshes the KDS work registry for the captured peers.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncPeer

internal class KdsRegistryRefresh(
    private val awaitBusinessData: suspend () -> Unit,
    private val config: SyncLocalDeviceConfig?,
    private val appContext: Context?,
    private val peers: List<SyncPeer>
) {
    suspend fun refresh() {
        awaitBusinessData()
        // A null config skips the refresh but still waits first. A non-null config requires
        // appContext, or the !! throws.
        config?.let { OrderSyncTaskService.refreshKdsWorkRegistry(appContext!!, it, peers) }
    }
}
