/*
 * Finds queued approval details of the current shop whose ids are no longer in the pending set,
 * marking them stale.
 */
package com.selvero.xyxpos.core.data.order

/**
 * 这里的比较键只使用 detailId，不把 orderId 当成一张审批单，
 * 差集按 detailId 逐条排除。
 */
internal object OrderApprovalQueueDatabaseReconciliationPolicy {
    /**
     * Example: queued {1→5, 2→5, 3→9}, current shop 5, pending {2} gives {1}; a null shop id never
     * matches. LinkedHashSet keeps queue order.
     */
    fun findStaleDetailIds(
        queuedDetailShopIds: Map<Long, Long?>,
        currentShopId: Long,
        pendingDetailIds: Set<Long>,
    ): Set<Long> {
        return queuedDetailShopIds.asSequence()
            .filter { (_, shopId) -> shopId == currentShopId }
            .map { (detailId, _) -> detailId }
            .filterNot(pendingDetailIds::contains)
            .toCollection(LinkedHashSet())
    }

    /**
     * Same exclusion, but only details of the committed order; stale details of other orders are
     * not returned.
     */
    fun findStaleDetailIdsForCommittedOrder(
        queuedDetails: Collection<QueuedOrderApprovalIdentity>,
        currentShopId: Long,
        committedOrderId: Long,
        pendingDetailIds: Set<Long>,
    ): Set<Long> {
        return queuedDetails.asSequence()
            .filter { detail ->
                detail.shopId == currentShopId &&
                    detail.orderId == committedOrderId &&
                    detail.detailId !in pendingDetailIds
            }
            .map { detail -> detail.detailId }
            .toCollection(LinkedHashSet())
    }
}
