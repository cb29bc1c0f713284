/*
 * Stateless checks that read an order's lifecycle status and payment summary for self-payment, and
 * their calls can come in any order.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.order.OrderAggregatePaymentStatus
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderPaymentSummary
import java.math.BigDecimal

internal object SelfPaymentLifecyclePolicy {
    /**
     * Either condition alone is enough: a SETTLE order counts as paid even if the payment status
     * is not PAID.
     */
    fun isAlreadyPaid(status: OrderLifecycleStatus, payment: OrderPaymentSummary): Boolean {
        return status == OrderLifecycleStatus.SETTLE ||
            payment.status == OrderAggregatePaymentStatus.PAID
    }

    /**
     * Clamped at zero, so overpayment is never negative: payable 30.00 with 35.00 net paid gives
     * 0, and with 12.50 paid gives 17.50.
     */
    fun remainingAmount(payable: BigDecimal, payment: OrderPaymentSummary): BigDecimal {
        return (payable - payment.netPaidAmount).max(BigDecimal.ZERO)
    }

    fun canCancelWithoutRefund(payment: OrderPaymentSummary): Boolean {
        return payment.netPaidAmount.signum() <= 0
    }

    fun isClosedWithoutSettlement(status: OrderLifecycleStatus): Boolean {
        return status in setOf(
            OrderLifecycleStatus.REFUSE,
            OrderLifecycleStatus.CANCEL,
            OrderLifecycleStatus.RETURN
        )
    }
}
