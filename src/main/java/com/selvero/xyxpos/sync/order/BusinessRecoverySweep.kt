/*
 * Runs an endless loop that starts after the startup frame plus one minute and, on each pass,
 * needs a shop token, a manager and a ready role decision. When all three exist, it hands a fixed
 * set of named recovery steps to OrderSyncTaskService. Each step closes over that pass's token,
 * manager and decision. Any missing prerequisite skips the pass and retries a minute later.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.H5AutomaticApprovalCoordinator
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import kotlinx.coroutines.delay

// After the first frame, schedules the recovery steps for the current shop once a minute.
internal suspend fun runBusinessRecoverySweep() {
    CoreFirstFrameGate.awaitStartupDestinationFrame()
    delay(60_000L)
    while (true) {
        val token = ShopDataScope.captureTokenOrNull()
        if (token == null) {
            delay(60_000L)
            continue
        }
        val manager = OrderSyncTaskService.ensureManager()
        if (manager == null) {
            delay(60_000L)
            continue
        }
        val latestRoleDecision = manager.latestRoleDecision
        // A role decision that exists but is not ready is handled the same as having none.
        if (latestRoleDecision == null || !latestRoleDecision.ready) {
            delay(60_000L)
            continue
        }
        // The database is read once per pass and passed to the steps that take it, while the
        // snapshot cleanup step reads it again inside its own lambda.
        val database = CoreDatabaseManager.database
        OrderSyncTaskService.scheduleRecoverySteps(
            manager,
            token,
            "roleDataConvergence" to { roleDataConvergenceStep(manager, token) },
            "approvedContinuation" to { approvedContinuationStep() },
            "auditOutbox" to { auditOutboxStep(database, manager, token, latestRoleDecision) },
            "heldDeletionOutbox" to { heldDeletionOutboxStep() },
            "orderMarkers" to { orderMarkersStep(database, manager, token) },
            "orderOutbox" to { orderOutboxStep(database, manager, token) },
            "mutationPublications" to { mutationPublicationsStep(database, manager, token, latestRoleDecision) },
            "quickOrderSettlement" to {
                val orderMode = OrderSyncTaskService.resolveOrderMutationAuthority(token)
                // Quick settlements are scheduled only under local authority, and in any other
                // mode this step does nothing.
                if (orderMode == OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
                    val source = captureBackendOrderRecoverySource(token)
                    // This throws IllegalStateException when the recovery source belongs to a
                    // different manager instance than the one captured for this pass.
                    check(source.identity.managerInstanceId == manager.runtimeInstanceId)
                    source.requireCurrent()
                    H5AutomaticApprovalCoordinator.schedulePendingQuickSettlements(
                        database,
                        token,
                        source,
                    )
                }
            },
            "auditSnapshotCleanup" to {
                ShopDataScope.withUnchanged(token) {
                    CoreDatabaseManager.database.orderAuditRequestSnapshotDao().markTerminalDetailsDeleted(token.shopId)
                }
            },
        )
        // The wait follows scheduling, so the gap between passes is one minute plus however long
        // the scheduling call takes.
        delay(60_000L)
    }
}
