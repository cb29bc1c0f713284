/*
 * Loads shop sync credentials for an initialized device and refreshes business-data security only
 * when credentials are found.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.sync.ShopSyncCredentialsStore
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

internal fun OrderSyncTaskService.recoverInitializedRole(
    request: DeviceControlRequestContext,
    manager: MasterSlaveSyncManager,
) {
    request.requireCurrent()
    // A missing decision or profile counts as non-host, so only a confirmed host calls
    // ensureForMaster. Both calls get a requireCurrent check as their callback.
    val isHost = manager.latestRoleDecision?.localProfile?.isHost == true
    val credentials = if (isHost) {
        ShopSyncCredentialsStore.ensureForMaster(request.token) { request.requireCurrent() }
    } else {
        ShopSyncCredentialsStore.current(request.token) { request.requireCurrent() }
    }
    if (credentials != null) {
        refreshBusinessDataSecurity(request)
    }
}
