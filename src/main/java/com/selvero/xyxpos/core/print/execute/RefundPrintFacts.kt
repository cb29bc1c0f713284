/*
 * Derives the payment IDs and amounts a refund slip prints from a refund audit snapshot whose
 * process has completed.
 */
package com.selvero.xyxpos.core.print.execute

import com.selvero.xyxpos.core.data.order.OrderRefundAuditSnapshot
import java.math.BigDecimal

internal data class RefundPrintFacts(
    val paymentIds: Set<Long>,
    val paidAmount: BigDecimal,
    val changeAmount: BigDecimal
) {
    companion object {
        fun from(snapshot: OrderRefundAuditSnapshot): RefundPrintFacts {
            // A snapshot without a completed process throws IllegalArgumentException.
            require(snapshot.completedProcessId != null)
            val payments = snapshot.payments
            // changeAmount sums paid minus refunded for each payment. Duplicate payment IDs
            // collapse in the set but still count in that sum.
            return RefundPrintFacts(
                paymentIds = payments.map { it.paymentId }.toSet(),
                paidAmount = snapshot.refundAmount,
                changeAmount = payments.fold(BigDecimal.ZERO) { total, payment ->
                    total.add(payment.paidAmount.subtract(payment.refundAmount))
                }
            )
        }
    }
}
