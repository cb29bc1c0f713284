/*
 * Splits an order's recorded change across its active payments, so each payment can be refunded
 * net of change, and predicts what actual amount and change remain once one payment is reversed.
 * resolve builds on refundableAmounts, and both treat negative amounts and negative change as
 * zero.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

/**
 * 把订单记录的实际收款和找零拆到各笔 active payment；找零先从现金扣，同类按 id 降序。
 */
object PaymentRefundAmountPolicy {

    data class PaymentSnapshot(
        val id: Long,
        val amount: BigDecimal,
        val isCash: Boolean
    )

    data class Result(
        val refundAmount: BigDecimal,
        val remainingActualAmount: BigDecimal,
        val remainingChangeAmount: BigDecimal
    )

    fun refundableAmounts(
        activePayments: List<PaymentSnapshot>,
        recordedChangeAmount: BigDecimal
    ): Map<Long, BigDecimal> {
        var remainingChange = recordedChangeAmount.max(BigDecimal.ZERO)
        /**
         * Example: cash 50 (id 1), card 30 (id 2), change 60. Cash absorbs 50 and has 0
         * refundable, which leaves 10 change for the card, so the card has 20 refundable.
         */
        return activePayments
            .associate { it.id to it.amount.max(BigDecimal.ZERO) }
            .toMutableMap()
            .also { refundable ->
                activePayments
                    .sortedWith(compareByDescending<PaymentSnapshot> { it.isCash }.thenByDescending { it.id })
                    .forEach { payment ->
                        val changeShare = payment.amount.max(BigDecimal.ZERO).min(remainingChange)
                        refundable[payment.id] = payment.amount.max(BigDecimal.ZERO).subtract(changeShare)
                        remainingChange = remainingChange.subtract(changeShare)
                    }
            }
    }

    fun resolve(
        activePayments: List<PaymentSnapshot>,
        targetPaymentId: Long,
        recordedChangeAmount: BigDecimal
    ): Result? {
        val target = activePayments.firstOrNull { it.id == targetPaymentId } ?: return null
        val refundAmount = refundableAmounts(activePayments, recordedChangeAmount)[target.id]
            ?: throw IllegalArgumentException("Required value was null.")

        val targetActual = target.amount.max(BigDecimal.ZERO)
        val targetEffective = targetActual.subtract(refundAmount)
        val remainingPayments = activePayments.filter { it.id != target.id }
        val remainingActualCapacity = remainingPayments.fold(BigDecimal.ZERO) { sum, payment ->
            sum.add(payment.amount.max(BigDecimal.ZERO))
        }
        // Change left on the other payments is the recorded change minus what the target absorbed,
        // capped by their combined amount and floored at zero.
        val remainingChange = recordedChangeAmount.max(BigDecimal.ZERO)
            .subtract(targetEffective)
            .min(remainingActualCapacity)
            .max(BigDecimal.ZERO)

        // Continuing the example, refunding the card gives refund 20 and remaining capacity 50, so
        // remaining change is min(60-10, 50) = 50 and remaining actual is 0.
        return Result(
            refundAmount = refundAmount,
            remainingActualAmount = remainingActualCapacity.subtract(remainingChange).max(BigDecimal.ZERO),
            remainingChangeAmount = remainingChange
        )
    }
}
