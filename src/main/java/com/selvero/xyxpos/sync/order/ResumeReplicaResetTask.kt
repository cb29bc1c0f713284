/*
 * Resumes a pending replica reset for the current shop. It runs only if a reset marker exists and
 * the latest role decision names a replica with a master serial. It then restores data from that
 * master and deletes the marker only on success. The finally block unlocks replicaResetMutex on
 * every path, so callers must hold the mutex before calling.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope

internal suspend fun resumeReplicaResetTask() {
    try {
        val token = ShopDataScope.captureToken()
        val dao = CoreDatabaseManager.database.coreKeyValueDao()
        val marker = dao.getByKey(OrderSyncTaskService.replicaResetKey(token.shopId))
            ?: return
        val router = OrderSyncTaskService.syncManager ?: return
        val decision = router.latestRoleDecision ?: return
        // Only a device known to be a replica restores from the master.
        if (decision.localProfile.isHost != false) return
        val master = decision.selectedMasterPeer?.profile ?: return
        val source = master.sn ?: return
        val request = OrderSyncTaskService.requireControlRequestContext(
            requireNotNull(OrderSyncTaskService.syncManager),
            token
        )

        val result = OrderSyncTaskService.restoreBusinessDataFromMasterNow(
            source,
            true,
            request
        )

        if (result.success) {
            ShopDataScope.withUnchanged(token) {
                // Matching on both key and value means the marker is deleted only if it still
                // holds the value read earlier.
                dao.deleteByKeyAndValue(marker.key, marker.value)
            }
        }
    } finally {
        OrderSyncTaskService.replicaResetMutex.unlock()
    }
}
