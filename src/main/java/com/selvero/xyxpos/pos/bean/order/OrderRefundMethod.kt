/*
 * Lists the refund methods an order can offer, each with its title string and whether the refund
 * needs manual confirmation, and chooses which ones fit a payment channel.
 */
package com.selvero.xyxpos.pos.bean.order

import androidx.annotation.StringRes
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.pos.R

enum class OrderRefundMethod(
    @StringRes val titleResId: Int,
    val manualConfirm: Boolean
) {
    ORIGINAL(R.string.pos_return_the_way_you_came, manualConfirm = false),
    OTHER_OFFLINE(R.string.pos_refund_other_method, manualConfirm = true),
    CASH(R.string.pos_cash_refund, manualConfirm = true);

    companion object {
        /**
         * Cash payments allow only a cash refund and member pay only the original route; any other
         * result gets other-offline first, then cash.
         */
        fun optionsForChannel(channelCode: String?): List<OrderRefundMethod> {
            return when (PaymentChannelCode.fromValue(channelCode)) {
                PaymentChannelCode.CASH -> listOf(CASH)
                PaymentChannelCode.MEMBER_PAY -> listOf(ORIGINAL)
                else -> listOf(OTHER_OFFLINE, CASH)
            }
        }
    }
}
