/*
 * Identifies one order detail row together with its optional order and shop ids.
 */
package com.selvero.xyxpos.core.data.order

data class QueuedOrderApprovalIdentity(
    val detailId: Long,
    val orderId: Long?,
    val shopId: Long?
)
