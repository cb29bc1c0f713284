/*
 * Decides whether an H5 order's payment state lets approval proceed: requiresPrepayment gates
 * canPass, which validates amounts and then looks for a live receipt through activeReceipts.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.payment.PayStatus
import java.math.BigDecimal

internal object H5ApprovalPaymentPolicy {
    /**
     * A null flow or null receptionPay means no prepayment; only a BEFORE pay model without
     * reception pay requires it.
     */
    fun requiresPrepayment(order: OrderInfoEntity?, flow: OrderFlowConfigEntity?): Boolean =
        flow?.payModel == "BEFORE" && order?.receptionPay != true

    fun canPass(
        order: OrderInfoEntity?,
        flow: OrderFlowConfigEntity?,
        payments: List<OrderPaymentEntity>
    ): Boolean {
        if (!requiresPrepayment(order, flow)) return true
        // Always validate the order identity, even for a zero-amount order.
        val id = order?.id ?: return false
        val deptId = order.deptId ?: return false
        val payAmount = order.payAmount ?: return false
        val actualAmount = order.actualAmount ?: return false
        // Rejects negative amounts and a pay amount above the actual amount, e.g. pay 30 against
        // actual 25.
        if (payAmount < BigDecimal.ZERO || actualAmount < payAmount) return false
        // A zero pay amount passes with no payments; otherwise a receipt for the same shop and
        // order must remain active.
        return payAmount.signum() == 0 || payments
            .filter { it.deptId == deptId && it.orderId == id }
            .let(::activeReceipts)
            .isNotEmpty()
    }

    fun activeReceipts(payments: List<OrderPaymentEntity>): List<OrderPaymentEntity> {
        // A REFUND row's targetId names the payment it reverses; PAID rows whose id is in this set
        // are dropped.
        val refundedOrderIds = payments
            .filter { PayStatus.fromValue(it.payStatus) == PayStatus.REFUND }
            .mapNotNull { it.targetId }
            .toSet()
        return payments
            .filter { PayStatus.fromValue(it.payStatus) == PayStatus.PAID }
            .filter { it.id !in refundedOrderIds }
    }
}
