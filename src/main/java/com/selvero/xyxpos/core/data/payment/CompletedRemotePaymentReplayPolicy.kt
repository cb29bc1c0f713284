package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.order.OrderPaymentEntity

/**
 * Decides whether a locally completed payment can be reused when the remote payment reports it as paid.
 */
object CompletedRemotePaymentReplayPolicy {
    /**
     * @return whether a local payment already matches a remotely completed payment.
     * @throws IllegalArgumentException when a terminal local payment does not match the expected shop, order and payment IDs.
     */
    fun canReuse(
        localPayment: OrderPaymentEntity?,
        remotePaymentStatus: PayStatus?,
        expectedShopId: Long,
        expectedOrderId: Long,
        expectedPaymentId: Long
    ): Boolean {
        // Any remote status other than PAID, including null, never permits reuse, even when the
        // local payment is terminal.
        if (remotePaymentStatus != PayStatus.PAID) return false
        return isLocallyCompleted(
            localPayment = localPayment,
            expectedShopId = expectedShopId,
            expectedOrderId = expectedOrderId,
            expectedPaymentId = expectedPaymentId
        )
    }

    /**
     * @return whether the local payment is in a terminal state.
     * @throws IllegalArgumentException when a terminal local payment does not match the expected shop, order and payment IDs.
     */
    fun isLocallyCompleted(
        localPayment: OrderPaymentEntity?,
        expectedShopId: Long,
        expectedOrderId: Long,
        expectedPaymentId: Long
    ): Boolean {
        if (localPayment == null) return false
        val status = PayStatus.fromValue(localPayment.payStatus)
        // Unknown or non-terminal statuses return false before the identity check, so only
        // terminal payments can throw.
        if (status == null || !status.isTerminal) return false
        // A terminal payment whose shop, order or payment ID differs throws as a conflict instead
        // of returning false.
        require(expectedShopId > 0 && expectedOrderId > 0 && expectedPaymentId > 0 &&
            localPayment.deptId == expectedShopId &&
            localPayment.orderId == expectedOrderId &&
            localPayment.id == expectedPaymentId
        ) { "已完成支付重放的店铺、订单或支付身份冲突" }
        return true
    }
}
