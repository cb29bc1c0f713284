/*
 * Loads the pending-approval orders for one shop scope as a startup snapshot. The
 * loadStartupApprovalList extension builds the block and runs it with the caller's coroutine
 * scope, although the block never uses that scope.
 */
package com.selvero.xyxpos.core.base

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.CoroutineScope

/**
 * 启动期把待审批快照读出来，用作后续自动弹窗/启动兜底依据。
 */
internal class PrepareStartupApprovalListBlock(
    private val shopToken: ShopDataScopeToken
) : suspend (CoroutineScope) -> List<OrderInfoDetailEntity> {

    override suspend fun invoke(scope: CoroutineScope): List<OrderInfoDetailEntity> {
        // Suspending here first means the approval queue is never read before the database has
        // finished initializing.
        CoreDatabaseManager.awaitInitialized()
        return OrderApproveQueueManager.restoreLocalPendingForUi(shopToken)
    }
}

internal suspend fun CoroutineScope.loadStartupApprovalList(shopToken: ShopDataScopeToken): List<OrderInfoDetailEntity> =
    PrepareStartupApprovalListBlock(shopToken)(this)
