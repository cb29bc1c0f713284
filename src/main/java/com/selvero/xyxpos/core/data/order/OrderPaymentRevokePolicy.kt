/*
 * Decides whether a payment may be reversed offline: a recognised pay type code decides directly,
 * otherwise the shop channel type stored on the payment decides.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.shop.ShopPayChannelType

/**
 * 判断收款是否允许离线冲销：已知渠道按渠道判断，未知渠道按店铺支付渠道类型判断。
 */
internal object OrderPaymentRevokePolicy {
    fun allowsOfflineReversal(payment: OrderPaymentEntity): Boolean =
        when (PaymentChannelCode.fromValue(payment.payType)) {
            PaymentChannelCode.MEMBER_PAY,
            PaymentChannelCode.QRIS_V1,
            PaymentChannelCode.CDCP_V1,
            PaymentChannelCode.NFC_V1,
            -> false
            PaymentChannelCode.CASH -> true
            null -> when (ShopPayChannelType.fromValue(payment.channelType)) {
                ShopPayChannelType.CUSTOM -> true
                // A system channel row qualifies only when it carries a non-blank pay type that
                // matched no known code.
                ShopPayChannelType.SYS -> !payment.payType.isNullOrBlank()
                ShopPayChannelType.UNKNOWN -> false
            }
        }
}
