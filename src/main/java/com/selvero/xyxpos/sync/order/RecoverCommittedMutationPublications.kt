/*
 * Non-suspending wrapper that passes the database, sync manager, shop scope token and
 * caller-supplied role decision unchanged to OrderSyncTaskService.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncRoleDecision

fun recoverCommittedMutationPublications(
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
    decision: SyncRoleDecision
) {
    // The manager and token go straight through; no control request context is built here.
    OrderSyncTaskService.recoverCommittedMutationPublications(
        database,
        manager,
        token,
        decision
    )
}
