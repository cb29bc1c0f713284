/*
 * Asks the order repository whether an order's completed payment may be revoked.
 */
package com.selvero.xyxpos.core.util

suspend fun checkCanRevokeCompletedPayment(orderId: Long, paymentId: Long): Boolean =
    OrderUtil.repository.canRevokeCompletedPayment(
        orderId = orderId,
        paymentId = paymentId
    )
