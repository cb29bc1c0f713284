package com.selvero.xyxpos.selforder.bean

import com.selvero.xyxpos.core.data.order.OrderSubmissionSyncIssue

/**
 * By default an order is not awaiting approval and has no sync issue.
 */
data class SelfSubmittedOrderUiState(
    val orderId: Long,
    val takeNo: String,
    val orderModeTitle: String,
    val totalAmountText: String,
    val awaitingApproval: Boolean = false,
    val syncIssue: OrderSubmissionSyncIssue? = null,
    /** Set once a member has been verified for this order, so it must be paid rather than left. */
    val actualPaymentRequired: Boolean = false,
)
