package com.selvero.xyxpos.core.data.order

/** 待审核批次自动打开事件。 */
data class OrderApprovalAutoOpenEvent(
    val eventId: Long,
    val detailId: Long
)
