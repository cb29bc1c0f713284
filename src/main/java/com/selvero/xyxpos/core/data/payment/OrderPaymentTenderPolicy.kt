/*
 * Maps a shop channel to the amount mode its payment request carries; a channel matched by neither
 * the cash test nor the accounting or NFC_V1 test gets WITHIN_REMAINING.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity

/**
 * 当前支付渠道发起支付请求时应携带的金额语义。
 */
fun ShopPayChannelEntity.paymentRequestAmountMode(
    payChannel: PayChannelEntity?
): OrderPaymentRequestAmountMode = when {
    // Tested first, so a cash channel stays a cash tender even if it also passes the accounting
    // test.
    PaymentChannelIdentity.isCash(payChannel?.code) -> OrderPaymentRequestAmountMode.CASH_TENDER
    isAccountingPayment(payChannel) ||
        PaymentChannelCode.fromValue(payChannel?.code) == PaymentChannelCode.NFC_V1 -> {
        OrderPaymentRequestAmountMode.NON_CASH_TENDER
    }

    else -> OrderPaymentRequestAmountMode.WITHIN_REMAINING
}
