package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncRoleDecision

/*
 * The named steps of runBusinessRecoverySweep. Each binds the sweep's manager and shop token to
 * a device-control request where the recovery needs one, then runs the recovery part of that
 * name; none adds ordering or error handling of its own (scheduleRecoverySteps isolates them).
 */

/** Lets failed role-data convergence steps run again and re-drives convergence for the current role. */
internal suspend fun roleDataConvergenceStep(manager: MasterSlaveSyncManager, token: ShopDataScopeToken) {
    OrderSyncTaskService.requireControlRequestContext(manager, token)
    val decision = manager.latestRoleDecision ?: return
    OrderSyncTaskService.roleDataConvergenceRecovery.resumeFailedSteps()
    OrderSyncTaskService.scheduleRoleRecovery(manager, decision)
}

internal suspend fun approvedContinuationStep() = recoverApprovedAddDishContinuations()

internal suspend fun auditOutboxStep(
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
    decision: SyncRoleDecision,
) = coreRecoveryDatabaseAuditRequestOutbox(
    database,
    OrderSyncTaskService.requireControlRequestContext(manager, token),
    decision,
)

internal suspend fun heldDeletionOutboxStep() = recoverHeldOrderDeletions()

internal suspend fun orderMarkersStep(
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
) = recoverOrderSyncMarkersAfterRoleChange(
    database,
    OrderSyncTaskService.requireControlRequestContext(manager, token),
)

internal suspend fun orderOutboxStep(
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
) = coreRecoveryDatabaseOrderOutbox(
    database,
    OrderSyncTaskService.requireControlRequestContext(manager, token),
)

internal fun mutationPublicationsStep(
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
    decision: SyncRoleDecision,
) = recoverCommittedMutationPublications(database, manager, token, decision)
