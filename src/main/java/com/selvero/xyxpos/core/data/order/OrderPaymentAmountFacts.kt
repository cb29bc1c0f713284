/*
 * Derives money figures from an order's payment rows. Only entries whose status maps to PAID count
 * toward received totals, change and member-refund checks. A refundable amount is the paid total,
 * floored at zero, minus confirmed change, and is again floored at zero. confirmChange splits a
 * total change across PAID payments through PaymentRefundAmountPolicy and stores each row's
 * resulting change. projectBackendChange feeds it the order's change amount and settle time, and
 * it keeps any locally stored change time.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import java.math.BigDecimal

internal object OrderPaymentAmountFacts {
    fun netReceived(payments: List<OrderPaymentEntity>): BigDecimal = payments
        .filter { PayStatus.fromValue(it.payStatus) == PayStatus.PAID }
        .fold(BigDecimal.ZERO) { sum, payment ->
            sum.add(refundableAmount(payment))
        }

    /**
     * Example: total 100 and confirmed change 30 give 70. A null total counts as 0, and change
     * above the paid amount gives 0, not a negative value.
     */
    fun refundableAmount(payment: OrderPaymentEntity): BigDecimal =
        ((payment.totalAmount ?: BigDecimal.ZERO).max(BigDecimal.ZERO)
            .subtract(payment.confirmedChangeAmount))
            .max(BigDecimal.ZERO)

    /**
     * A stored refundedAmount wins; otherwise the refundable amount is used.
     */
    fun refundedAmount(payment: OrderPaymentEntity): BigDecimal =
        payment.refundedAmount ?: refundableAmount(payment)

    fun confirmedChange(payments: List<OrderPaymentEntity>): BigDecimal = payments
        .filter { PayStatus.fromValue(it.payStatus) == PayStatus.PAID }
        .fold(BigDecimal.ZERO) { sum, payment ->
            sum.add(payment.confirmedChangeAmount)
        }

    fun requiresPartialMemberRefund(payments: List<OrderPaymentEntity>): Boolean = payments.any {
        PayStatus.fromValue(it.payStatus) == PayStatus.PAID &&
            PaymentChannelCode.fromValue(it.payType) == PaymentChannelCode.MEMBER_PAY &&
            it.confirmedChangeAmount.signum() > 0
    }

    fun projectBackendChange(
        order: OrderInfoEntity,
        payments: List<OrderPaymentEntity>
    ): List<OrderPaymentEntity> {
        val orderChange = order.changeAmount ?: BigDecimal.ZERO
        // A null, zero or negative order change leaves the list untouched.
        if (orderChange.signum() <= 0) return payments
        val changedAt = order.settleTime.orEmpty()
        val confirmedPayments = confirmChange(payments, orderChange, changedAt)
        // A non-blank local time wins over the recomputed one; if both are blank the time becomes
        // null. With duplicate ids, the last row's time is kept.
        val localTimes = payments.associateBy({ it.id }, { it.confirmedChangeTime })
        return confirmedPayments.map { payment ->
            payment.copy(
                confirmedChangeTime = localTimes[payment.id]?.takeIf { it.isNotBlank() }
                    ?: payment.confirmedChangeTime?.takeIf { it.isNotBlank() }
            )
        }
    }

    fun confirmChange(
        payments: List<OrderPaymentEntity>,
        totalChange: BigDecimal,
        confirmedAt: String
    ): List<OrderPaymentEntity> {
        // Each PAID row must have an id and totalAmount, or requireNotNull throws. isCash is true
        // when payType equals "CASH", ignoring case.
        val refunds = PaymentRefundAmountPolicy.refundableAmounts(
            payments
                .filter { PayStatus.fromValue(it.payStatus) == PayStatus.PAID }
                .map {
                    PaymentRefundAmountPolicy.PaymentSnapshot(
                        id = requireNotNull(it.id),
                        amount = requireNotNull(it.totalAmount),
                        isCash = it.payType.equals("CASH", true)
                    )
                },
            totalChange
        )
        return payments.map { payment ->
            val refundable = refunds[payment.id] ?: return@map payment
            val paidAmount = requireNotNull(payment.totalAmount).max(BigDecimal.ZERO)
            // Example: paid 100 and refundable 80 give change 20, stamped with confirmedAt. If
            // refundable is 100, the change is 0 and the time is null.
            val changeAmount = paidAmount.subtract(refundable)
            payment.copy(
                confirmedChangeAmount = changeAmount,
                confirmedChangeTime = confirmedAt.takeIf { changeAmount.signum() > 0 }
            )
        }
    }
}
