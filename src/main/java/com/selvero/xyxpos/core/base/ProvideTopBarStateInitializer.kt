/*
 * Suspends until the core database is initialized and only then initializes the approval queue
 * manager. The scope argument is not used.
 */
package com.selvero.xyxpos.core.base

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import kotlinx.coroutines.CoroutineScope

/**
 * 等数据库初始化完成后再初始化审批队列。
 */
internal class ProvideTopBarStateInitializer : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        CoreDatabaseManager.awaitInitialized()
        OrderApproveQueueManager.initialize()
    }
}
