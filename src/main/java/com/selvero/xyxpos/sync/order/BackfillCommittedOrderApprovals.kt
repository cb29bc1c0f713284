/*
 * Bridges order sync into the approval queue: for one committed order it backfills pending
 * approval snapshots under the import shop scope, passing a membership-runtime check built from
 * the same manager and scope token as the guard.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager

internal suspend fun OrderSyncTaskService.backfillCommittedOrderApprovals(
    database: CoreRoomDatabase,
    orderId: Long,
    importShopToken: ShopDataScopeToken,
    manager: MasterSlaveSyncManager,
) {
    OrderApproveQueueManager.backfillPendingApprovalSnapshotsFromCommittedOrder(
        database = database,
        orderId = orderId,
        expectedScope = importShopToken,
    ) {
        requireMembershipRuntime(manager, importShopToken)
    }
}
