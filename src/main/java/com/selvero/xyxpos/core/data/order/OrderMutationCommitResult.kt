/*
 * Outcome of a committed order mutation, with optional detail, payment, approval and
 * affected-order data.
 */
package com.selvero.xyxpos.core.data.order

data class OrderMutationCommitResult(
    val commandId: String,
    val orderId: Long,
    val orderRevision: Int,
    val detailId: Long? = null,
    val paymentId: Long? = null,
    val pendingApproval: Boolean = false,
    val affectedOrderIds: List<Long> = emptyList(),
)
