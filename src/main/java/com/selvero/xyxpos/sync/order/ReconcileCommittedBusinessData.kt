/*
 * Runs OrderSyncTaskService's business-data security reconciliation over the manager's current
 * peers, with the explicit_master_switch reason and the committed request context.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

internal suspend fun reconcileCommittedBusinessData(
    manager: MasterSlaveSyncManager,
    committedRequest: DeviceControlRequestContext
) {
    OrderSyncTaskService.reconcileLatestBusinessDataSecurity(
        manager = manager,
        peers = manager.getPeers(),
        reason = "explicit_master_switch",
        requestContext = committedRequest
    )
}
