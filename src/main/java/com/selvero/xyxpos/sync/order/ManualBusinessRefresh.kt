/*
 * Runs a manual refresh. Once business data is ready, it reconciles business data security for the
 * captured manager and peers under the reason manual_refresh.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncPeer

internal class ManualBusinessRefresh(
    private val awaitBusinessData: suspend () -> Unit,
    private val activeManager: MasterSlaveSyncManager,
    private val peers: List<SyncPeer>,
    private val shopToken: ShopDataScopeToken
) {
    suspend fun refresh() {
        awaitBusinessData()
        // The request context is built from the manager and shop token only after the wait, and
        // before the reconcile starts. If requireControlRequestContext fails, no reconcile
        // happens.
        OrderSyncTaskService.reconcileLatestBusinessDataSecurity(
            manager = activeManager,
            peers = peers,
            reason = "manual_refresh",
            requestContext = OrderSyncTaskService.requireControlRequestContext(
                manager = activeManager,
                token = shopToken
            )
        )
    }
}
