/*
 * Classifies raw channel codes as member balance or cash.
 */
package com.selvero.xyxpos.core.data.payment

object PaymentChannelIdentity {
    fun isMemberBalance(code: String?): Boolean =
        PaymentChannelCode.fromValue(code) == PaymentChannelCode.MEMBER_PAY

    fun isCash(code: String?): Boolean =
        PaymentChannelCode.fromValue(code) == PaymentChannelCode.CASH ||
            code?.trim()?.equals("CASH_RMB", ignoreCase = true) == true
}
