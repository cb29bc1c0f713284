/*
 * Computes two net amounts from an order's payment rows for handover: netReceived over all
 * payments, and netReceived again over only the payments whose payType is a member balance
 * channel.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.order.OrderPaymentAmountFacts
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.payment.PaymentChannelIdentity
import java.math.BigDecimal

data class HandoverBusinessPaymentAmounts(
    val netAmount: BigDecimal,
    val memberBalanceNetAmount: BigDecimal
)

fun resolveHandoverBusinessPaymentAmounts(payments: List<OrderPaymentEntity>): HandoverBusinessPaymentAmounts {
    return HandoverBusinessPaymentAmounts(
        netAmount = OrderPaymentAmountFacts.netReceived(payments),
        memberBalanceNetAmount = OrderPaymentAmountFacts.netReceived(
            payments.filter(::isBusinessMemberBalancePayment)
        )
    )
}

private fun isBusinessMemberBalancePayment(payment: OrderPaymentEntity): Boolean {
    return PaymentChannelIdentity.isMemberBalance(payment.payType)
}
