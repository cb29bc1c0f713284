/*
 * Derives the refund options for approval: one refund row for each active receipt, plus an offline
 * refund total for the first payment lot.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.H5ApprovalPaymentPolicy
import com.selvero.xyxpos.core.data.order.OrderPaymentAmountFacts
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.pos.bean.order.OrderApprovalRefundPaymentUiState
import com.selvero.xyxpos.pos.bean.order.OrderRefundMethod
import java.math.BigDecimal

fun resolveOrderApprovalRefundPayments(
    payments: List<OrderPaymentEntity>,
): List<OrderApprovalRefundPaymentUiState> =
    H5ApprovalPaymentPolicy.activeReceipts(payments).mapNotNull { payment ->
        val id = payment.id ?: return@mapNotNull null
        // Receipts with no id, no total, or a total of zero or less are dropped instead of shown.
        val totalAmount = payment.totalAmount ?: return@mapNotNull null
        if (totalAmount <= BigDecimal.ZERO) return@mapNotNull null
        // The name falls back from a non-blank pay type name to the pay type, then to an empty
        // string. The method is the first option offered for the channel.
        OrderApprovalRefundPaymentUiState(
            paymentId = id,
            paymentName = payment.payTypeName?.takeIf { it.isNotBlank() }
                ?: payment.payType
                ?: "",
            amount = OrderPaymentAmountFacts.refundableAmount(payment),
            method = OrderRefundMethod.optionsForChannel(payment.payType).first(),
            channelCode = payment.payType,
        )
    }

/**
 * Sums the positive paid amounts when an unapproved backend approval is on the first payment lot;
 * returns null otherwise or when the sum is not positive.
 */
internal fun resolveOrderApprovalOfflineRefundAmount(
    approved: Boolean,
    backendApproval: Boolean,
    lotNumber: Int?,
    paidAmounts: Collection<BigDecimal>,
): BigDecimal? {
    // For paid amounts 10, -2 and 5 on lot 1, unapproved, the negative amount is filtered out and
    // the result is 15.
    if (approved || !backendApproval || lotNumber != 1) return null
    return paidAmounts
        .filter { it > BigDecimal.ZERO }
        .fold(BigDecimal.ZERO) { total, amount -> total + amount }
        .takeIf { it > BigDecimal.ZERO }
}
