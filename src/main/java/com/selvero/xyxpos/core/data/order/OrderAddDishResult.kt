/*
 * Outcomes of adding a dish: saved with the order and optional sync data, held pending approval,
 * or failed.
 */
package com.selvero.xyxpos.core.data.order

sealed interface OrderAddDishResult {
    data class Saved(
        val order: OrderInfoEntity,
        val detailId: Long?,
        val snapshot: OrderSyncBundle? = null,
        val syncIssue: OrderSubmissionSyncIssue? = null,
        val diagnosticMessage: String = ""
    ) :
        OrderAddDishResult

    /**
     * Both ids are non-null here, unlike Saved, whose detailId may be null.
     */
    data class PendingApproval(val orderId: Long, val detailId: Long) : OrderAddDishResult
    data object Failed : OrderAddDishResult
}
