/*
 * Display model for one batch of ordered dishes, holding its time, operator, source and approval
 * data.
 */
package com.selvero.xyxpos.pos.bean.order

import com.selvero.xyxpos.core.data.order.OrderApprovalStatus

data class OrderDishBatchUiState(
    val id: String,
    val batchNumber: Int,
    val timeText: String,
    val startedAtMillis: Long?,
    val settleUserName: String,
    val sourceType: OrderBatchSourceType,
    val approvalStatus: OrderApprovalStatus?,
    val dishes: List<OrderDishUiState>,
    val approvalReason: String? = null
) {
    /**
     * True only for status INIT, so a null status counts as not pending.
     */
    val isPendingApproval: Boolean
        get() = approvalStatus == OrderApprovalStatus.INIT
}
