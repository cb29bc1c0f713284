package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncRoleDecision

suspend fun recoverAuditRequestOutboxGaps(
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
    decision: SyncRoleDecision
) {
    // Uses the caller's decision as given and does not fetch the manager's latest decision.
    OrderSyncTaskService.recoverAuditRequestOutboxGaps(
        database,
        OrderSyncTaskService.requireControlRequestContext(manager, token),
        decision
    )
}
