/*
 * Bundles orders by ID, reliable snapshot IDs and order types per detail ID, each empty by
 * default.
 */
package com.selvero.xyxpos.core.data.order

internal data class ApprovalQueueSourceContext(
    val ordersById: Map<Long, OrderInfoEntity> = emptyMap(),
    val reliableSnapshotIds: Set<Long> = emptySet(),
    val orderTypeByDetailId: Map<Long, String?> = emptyMap(),
)
