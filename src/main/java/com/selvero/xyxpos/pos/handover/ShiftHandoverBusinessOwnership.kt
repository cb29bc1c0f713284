/*
 * Decides whether an order's takings belong to a shift's staff member. It first looks at settled
 * cashier payments, then at any other settled payment, and finally at the order's own settle
 * source when no payment counts as settled.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.payment.PayStatus

/**
 * 收银款归属判定：记录结账人时以结账人为准，否则回退到支付记录的收款员。
 */
internal fun OrderInfoEntity.isBusinessOrderOwnedByShift(
    shiftStaffId: Long,
    payments: List<OrderPaymentEntity>,
): Boolean {
    val settledPayments = payments.filter { payment ->
        when (PayStatus.fromValue(payment.payStatus)) {
            // Only PAID or REFUND payments with a strictly positive totalAmount count as settled,
            // so a REFUND of 0 or a null amount is ignored.
            PayStatus.PAID, PayStatus.REFUND -> payment.totalAmount?.signum()?.let { it > 0 } == true
            else -> false
        }
    }
    val cashierPayments = settledPayments.filter { payment ->
        resolveHandoverPaymentSource(payment.source, orderSource) == HandoverPaymentSource.CASHIER
    }
    if (cashierPayments.isNotEmpty()) {
        val settleUserId = settleUserId
        if (settleUserId != null && settleUserId > 0L) {
            return isCashierPaymentOwnedByShift(shiftStaffId, settleUserId)
        }
        // With no valid settle user, one matching collector among the cashier payments is enough.
        return cashierPayments.any { payment -> isCashierPaymentOwnedByShift(shiftStaffId, payment.collectionStaffId) }
    }
    // Settled payments exist, but none of them comes from the cashier, so the takings are not tied
    // to any staff member.
    if (settledPayments.isNotEmpty()) {
        return true
    }
    return when (resolveHandoverPaymentSource(settleSource, orderSource)) {
        HandoverPaymentSource.CASHIER -> isCashierPaymentOwnedByShift(shiftStaffId, settleUserId)
        HandoverPaymentSource.SCAN,
        HandoverPaymentSource.KIOSK,
            -> true
        // 没有支付记录且订单来源为收银台时，订单收银员字段不作为收银款归属字段。
    }
}
