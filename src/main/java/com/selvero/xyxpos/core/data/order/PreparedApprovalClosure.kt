/*
 * Queues deletions in the shared rows batch, keyed by detail id and shop id, then returns a mapped
 * list of the details without changing the input list.
 */
package com.selvero.xyxpos.core.data.order

/** 关闭审批时同批删除续接状态和请求快照，并将待审批明细标记为拒绝。 */
fun prepareClosedApprovalDetails(
    rows: PreparedMutationRows,
    shopId: Long,
    details: List<OrderInfoDetailEntity>,
    snapshotDetailIds: List<Long>,
    closedAt: String,
): List<OrderInfoDetailEntity> {
    // INIT details with a null id are still refused below but get no rows deleted.
    val closingDetailIds = details
        .filter { it.approveStatus == "INIT" }
        .mapNotNull(OrderInfoDetailEntity::id)
    (snapshotDetailIds + closingDetailIds).distinct().forEach { detailId ->
        rows.markDeleted(
            name = "order_audit_request_snapshot",
            key = mapOf("detail_id" to detailId, "shop_id" to shopId),
        )
    }
    // Continuation rows are dropped only for INIT ids, not for the extra snapshot ids.
    closingDetailIds.forEach { detailId ->
        rows.markDeleted(
            name = "order_approval_continuation",
            key = mapOf("detail_id" to detailId, "shop_id" to shopId),
        )
    }
    return details.map { detail ->
        if (detail.approveStatus == "INIT") {
            detail.copy(approveStatus = "REFUSE", updateTime = closedAt)
        } else {
            detail
        }
    }
}
