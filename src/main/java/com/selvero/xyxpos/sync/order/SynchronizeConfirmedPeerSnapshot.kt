/*
 * Restores a confirmed peer's data from the master's authoritative database, then schedules role
 * recovery, reporting each stage to an optional trace. Failures other than cancellation are
 * traced, logged and swallowed, while cancellation is traced and rethrown. The finally block
 * always reports the outcome last reached.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.CoreRecoveryTrace
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncRoleDecision

import java.util.concurrent.CancellationException

internal suspend fun synchronizeConfirmedPeerSnapshot(
    request: DeviceControlRequestContext,
    trace: CoreRecoveryTrace?,
    connectionRecovered: Boolean,
    sn: String,
    manager: MasterSlaveSyncManager,
    decision: SyncRoleDecision,
    token: ShopDataScopeToken
) {
    // Stays "interrupted" only when a cancellation or a throwable that is not an Exception ends
    // the try.
    var outcome = "interrupted"
    try {
        request.requireCurrent()
        trace?.event("snapshot_started", "force=$connectionRecovered")
        OrderSyncTaskService.copyAuthoritativeDatabaseFromMaster(
            request = request,
            masterSn = sn,
            force = connectionRecovered,
        )
        // Checked again after the copy, so no role recovery is scheduled for a request that
        // stopped being current meanwhile.
        request.requireCurrent()
        OrderSyncTaskService.scheduleRoleRecovery(
            manager = manager,
            decision = decision
        )
        outcome = "completed"
    } catch (exception: Exception) {
        trace?.failure("snapshot_failed", exception)
        // Cancellation is rethrown after the failure trace, so it is neither logged nor marked
        // "failed".
        if (exception is CancellationException) {
            throw exception
        }
        outcome = "failed"
        CoreLogger.e(
            "OrderSyncTaskService",
            "设备上线权威快照恢复失败 peer=$sn shopId=${token.shopId}",
            exception
        )
    } finally {
        // The release event is always reported with the last reached outcome.
        trace?.event("snapshot_released", "outcome=$outcome")
    }
}
