/*
 * Reconverges business data for the manager's latest role decision after a role recovery.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager

suspend fun syncBusinessDataOnRoleRecovery(manager: MasterSlaveSyncManager, token: ShopDataScopeToken) {
    // Only RoleDataConvergenceObsoleteException is swallowed; any other exception, including one
    // from building the context, reaches the caller.
    try {
        // With a null latest decision nothing runs, and no control request context is built.
        manager.getLatestRoleDecision()?.let { decision ->
            OrderSyncTaskService.synchronizeBusinessDataAfterRoleChange(
                decision,
                OrderSyncTaskService.requireControlRequestContext(manager, token)
            )
        }
    } catch (e: RoleDataConvergenceObsoleteException) {
        // A newer role decision superseded this convergence; nothing left to do.
    }
}
