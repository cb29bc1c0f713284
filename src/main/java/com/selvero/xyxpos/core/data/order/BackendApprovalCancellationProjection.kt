/*
 * Bundles a projection result with an optional order id and an optional terminal approval status.
 */
package com.selvero.xyxpos.core.data.order

data class BackendApprovalCancellationProjection(
    val projection: BackendOrderProjectionResult,
    val orderId: Long?,
    val terminalStatus: OrderApprovalStatus?,
)
