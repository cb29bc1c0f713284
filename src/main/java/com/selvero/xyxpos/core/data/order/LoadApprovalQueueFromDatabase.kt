/*
 * Rebuilds the shared approval queue from the pending order-detail rows stored for one shop and
 * returns the rows it merged. Rows pass admission, reliability, visibility and current-shop
 * filters in turn. Queue entries with no reliable pending row, or whose row is hidden, are removed
 * from the manager's queue and related sets. All shared-state changes run inside
 * ShopDataScope.withUnchanged.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

internal suspend fun loadApprovalQueueFromDatabase(
    database: CoreRoomDatabase,
    expectedScope: ShopDataScopeToken,
    recoverySource: BackendOrderRecoverySource?,
): List<OrderInfoDetailEntity> {
    return runCatching {
        // Snapshot of the queue as detail id to shop id, taken before the database read; stale
        // detection below compares against this copy, not the live map.
        val queuedShopIds = OrderApproveQueueManager.queue.mapValues { (_, detail) -> detail.deptId }
        val pendingApprovals = database.orderInfoDetailDao().getPendingApprovals(expectedScope.shopId)
        val ownedPendingApprovals = pendingApprovals.filter { detail ->
            OrderApprovalQueueAdmissionPolicy.hasValidIdentityAndShop(
                currentShopId = expectedScope.shopId,
                detailShopId = detail.deptId,
                detailId = detail.id,
                orderId = detail.orderId,
            )
        }
        // The scope and the recovery source are checked again after the DAO read, and once more
        // inside withUnchanged before the queue is touched.
        ShopDataScope.requireUnchanged(expectedScope)
        recoverySource?.requireCurrent()
        val approvalSourceContext = OrderApproveQueueManager.loadApprovalSourceContext(
            database = database,
            details = ownedPendingApprovals,
            shopId = expectedScope.shopId,
        )
        val configuredSources = OrderApproveQueueManager.readConfiguredReceiveSources(expectedScope.shopId)
        val ordersById = approvalSourceContext.ordersById
        val snapshotOnlyDetailIds = approvalSourceContext.reliableSnapshotIds
        val reliablePendingApprovals = ownedPendingApprovals.filter { detail ->
            // Initial self-created lines can only be restored from a reliable snapshot.
            val snapshotDetail = detail.source == "SELF" &&
                detail.lotNum == 1 &&
                detail.action.equals("CREATE", ignoreCase = true)
            // Example: a SELF create line with lotNum 1 is kept only if its id is a reliable
            // snapshot id; a line with lotNum 2, or with a null lotNum, is kept when its order was
            // loaded or its id is a snapshot id.
            val hasReliableInitialLine = if (snapshotDetail) {
                detail.id in snapshotOnlyDetailIds
            } else {
                detail.orderId in ordersById || detail.id in snapshotOnlyDetailIds
            }
            hasReliableInitialLine
        }
        // Covers every owned pending row, reliable or not, so a stale queue entry whose row is
        // still pending in the database keeps its auto-open event.
        val pendingDetailIds = ownedPendingApprovals.mapNotNullTo(HashSet()) { it.id }
        val visibleApprovals = ShopDataScope.withUnchanged(expectedScope) {
            recoverySource?.requireCurrent()
            val reliablePendingIds = reliablePendingApprovals.mapNotNullTo(HashSet()) { it.id }
            val staleIds = OrderApprovalQueueDatabaseReconciliationPolicy.findStaleDetailIds(
                queuedDetailShopIds = queuedShopIds,
                currentShopId = expectedScope.shopId,
                pendingDetailIds = reliablePendingIds,
            )
            var queueChanged = false
            staleIds.forEach { detailId ->
                queueChanged = OrderApproveQueueManager.queue.remove(detailId) != null || queueChanged
                OrderApproveQueueManager.reliableSnapshotDetailIds.remove(detailId)
                if (detailId !in pendingDetailIds) {
                    OrderApproveQueueManager.autoOpenEventStore.remove(detailId)
                }
            }
            if (staleIds.isNotEmpty()) {
                CoreLogger.i(
                    "ApproveQueue",
                    "数据库状态清理不可展示审核队列 count=${staleIds.size} detailIds=${staleIds.joinToString(limit = 8)}",
                )
            }
            // A row must pass both the approval-area check and the configured receive-source
            // policy, and both checks use the order type recorded for its detail id.
            val visible = reliablePendingApprovals.filter { detail ->
                OrderApproveQueueManager.isApprovalAreaVisible(
                    detail = detail,
                    order = detail.orderId?.let(ordersById::get),
                    orderType = detail.id?.let(approvalSourceContext.orderTypeByDetailId::get),
                ) &&
                    OrderReceiveSourcePolicy.isVisible(
                        configuredSources = configuredSources,
                        sourceValue = detail.source,
                        orderTypeValue = detail.id?.let(approvalSourceContext.orderTypeByDetailId::get),
                    )
            }
            val visiblePendingIds = visible.mapNotNullTo(HashSet()) { it.id }
            OrderApproveQueueManager.reliableSnapshotDetailIds.addAll(snapshotOnlyDetailIds)
            // Reliable rows that fail visibility are also removed from the queue, so a row that
            // became hidden since the last load leaves it.
            reliablePendingApprovals
                .asSequence()
                .mapNotNull { it.id }
                .filterNot { it in visiblePendingIds }
                .forEach { detailId ->
                    queueChanged = OrderApproveQueueManager.queue.remove(detailId) != null || queueChanged
                }
            val currentShopApprovals = visible.filter(OrderApproveQueueManager::isCurrentShopDetail)
            currentShopApprovals.forEach { detail ->
                val orderType = detail.id?.let(approvalSourceContext.orderTypeByDetailId::get)
                // Popup publishing is turned off for every row merged during this restore.
                OrderApproveQueueManager.merge(
                    d = detail,
                    publishPopupEvent = false,
                    explicitOrderType = orderType,
                    configuredSources = configuredSources,
                    ordersById = ordersById,
                )
            }
            // Only the removals above set queueChanged, so a load that only merges rows skips this
            // refresh.
            if (queueChanged) {
                OrderApproveQueueManager.refreshCurrentAndCount()
            }
            currentShopApprovals
        }
        // deferred counts owned rows that were not returned; for example, 5 owned rows with 3
        // merged log deferred=2.
        CoreLogger.i(
            "ApproveQueue",
            "从数据库加载当前店铺待审核 count=${visibleApprovals.size} deferred=${ownedPendingApprovals.size - visibleApprovals.size}",
        )
        visibleApprovals
    }.onFailure { error ->
        if (error is CancellationException) throw error
        CoreLogger.e("ApproveQueue", "从数据库加载待审核失败", error)
    }.getOrThrow()
}
