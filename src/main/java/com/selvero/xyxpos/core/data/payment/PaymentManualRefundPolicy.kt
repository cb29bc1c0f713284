/*
 * Chooses refund handling from a channel code: every channel except cash and member pay needs an
 * alternative refund, and every channel except member pay needs manual confirmation.
 */
package com.selvero.xyxpos.core.data.payment

internal object PaymentManualRefundPolicy {
    fun requiresAlternativeRefund(channelCode: String): Boolean =
        PaymentChannelCode.fromValue(channelCode) !in setOf(PaymentChannelCode.CASH, PaymentChannelCode.MEMBER_PAY)

    fun requiresManualConfirmation(channelCode: String): Boolean =
        PaymentChannelCode.fromValue(channelCode) != PaymentChannelCode.MEMBER_PAY
}
