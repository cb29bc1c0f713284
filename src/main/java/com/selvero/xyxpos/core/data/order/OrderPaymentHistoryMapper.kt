/*
 * Turns stored payment records into one order's sorted payment history for one shop. Records for
 * other orders or shops, records with no total or status, and statuses other than PAID, REFUND and
 * CANCEL are dropped. A PAID record gives one positive line. A REFUND record, or a CANCEL record
 * with a pay time, gives its collection line plus a negative refund line pointing back at itself.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

internal object OrderPaymentHistoryMapper {
    fun map(
        payments: List<OrderPaymentEntity>,
        orderId: Long,
        shopId: Long,
    ): List<OrderPaymentHistoryLine> {
        // Zero or negative ids throw IllegalArgumentException before any filtering.
        require(orderId > 0 && shopId > 0)
        // Sorting compares occurredAt as text, so order follows string order; on ties, the lower
        // paymentId comes first, and a collection line precedes its refund line because false
        // sorts before true.
        return payments
            .filter { it.orderId == orderId && it.deptId == shopId }
            .flatMap { payment ->
                val amount = payment.totalAmount ?: return@flatMap emptyList<OrderPaymentHistoryLine>()
                when (payment.payStatus ?: return@flatMap emptyList<OrderPaymentHistoryLine>()) {
                    "PAID" -> listOf(historyLine(payment, amount.abs(), refunded = false))
                    "REFUND", "CANCEL" -> {
                        // A cancel with no pay time yields no line at all.
                        if (payment.payStatus == "CANCEL" && payment.payTime.isNullOrBlank()) {
                            emptyList()
                        } else {
                            // If refundedAmount returns 30 for a 100 total, this yields +100 and
                            // -30.
                            listOf(
                                historyLine(payment, amount.abs(), refunded = false),
                                historyLine(
                                    payment = payment,
                                    amount = OrderPaymentAmountFacts.refundedAmount(payment).negate(),
                                    refunded = true,
                                    inPlaceRefund = true,
                                ),
                            )
                        }
                    }
                    else -> emptyList()
                }
            }
            .sortedWith(
                compareBy<OrderPaymentHistoryLine> { it.occurredAt }
                    .thenBy { it.paymentId }
                    .thenBy { it.refunded },
            )
    }

    private fun historyLine(
        payment: OrderPaymentEntity,
        amount: BigDecimal,
        refunded: Boolean,
        inPlaceRefund: Boolean = false,
    ): OrderPaymentHistoryLine {
        // Refund lines take update time and refund staff; reason is kept only for refund lines and
        // PAID collections, and confirmed change only for collection lines.
        return OrderPaymentHistoryLine(
            paymentId = payment.id,
            targetPaymentId = if (inPlaceRefund) payment.id else null,
            memberId = payment.vipMemId,
            paymentType = payment.payType.orEmpty(),
            paymentTypeName = payment.payTypeName.orEmpty(),
            signedAmount = amount,
            refunded = refunded,
            occurredAt = if (inPlaceRefund) {
                payment.updateTime.orEmpty()
            } else {
                // A blank pay time falls back to creation time.
                payment.payTime?.takeIf { it.isNotBlank() } ?: payment.createTime.orEmpty()
            },
            operatorName = if (inPlaceRefund) {
                payment.refundStaffName ?: payment.updateBy.orEmpty()
            } else {
                payment.collectionStaffName ?: payment.createBy.orEmpty()
            },
            source = payment.source.orEmpty(),
            reason = if (refunded || payment.payStatus == "PAID") payment.remark.orEmpty() else "",
            confirmedChangeAmount = if (refunded) BigDecimal.ZERO else payment.confirmedChangeAmount,
            confirmedChangeTime = if (refunded) null else payment.confirmedChangeTime,
        )
    }
}
