/*
 * Tracks manual refund confirmations for a rejected order's payments, one at a time in list order.
 * nextPayment is the first payment whose method needs manual confirmation and is not yet
 * confirmed. confirm and withSelection return new copies rather than changing this one.
 */
package com.selvero.xyxpos.pos.bean.order

data class OrderApprovalRejectProgress(
    val orderId: Long,
    val reason: String,
    val payments: List<OrderApprovalRefundPaymentUiState>,
    val confirmedPaymentIds: Set<Long> = emptySet()
) {
    val nextPayment: OrderApprovalRefundPaymentUiState?
        get() = payments.firstOrNull { it.method.manualConfirm && it.paymentId !in confirmedPaymentIds }

    val completed: Boolean
        get() = nextPayment == null

    fun confirm(paymentId: Long): OrderApprovalRejectProgress {
        // If nothing is left to confirm, or the id is not the next payment's, this is returned
        // unchanged, so confirmations follow list order.
        val next = nextPayment ?: return this
        return if (next.paymentId == paymentId) {
            copy(confirmedPaymentIds = confirmedPaymentIds + paymentId)
        } else {
            this
        }
    }

    fun withSelection(
        reason: String,
        methods: Map<Long, OrderRefundMethod>
    ): OrderApprovalRejectProgress {
        return copy(
            reason = reason,
            payments = payments.map { payment ->
                if (payment.paymentId in confirmedPaymentIds) {
                    payment
                } else {
                    val allowedMethods = OrderRefundMethod.optionsForChannel(payment.channelCode)
                    val method = methods[payment.paymentId]
                        ?.takeIf { it in allowedMethods }
                        ?: allowedMethods.first()
                    payment.copy(method = method)
                }
            }
        )
    }
}
