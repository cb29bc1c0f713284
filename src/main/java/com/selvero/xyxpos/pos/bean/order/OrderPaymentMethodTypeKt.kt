/*
 * Maps a payment's channel code and two display names to an OrderPaymentMethodType. It tries known
 * channel codes first, then keyword matching, and falls back to OTHER.
 */
@file:JvmName("OrderPaymentMethodTypeKt")

package com.selvero.xyxpos.pos.bean.order

import com.selvero.xyxpos.core.data.payment.PaymentChannelCode

fun OrderPaymentMethodType.Companion.fromCodeOrName(
    code: String?,
    primaryName: String?,
    secondaryName: String?
): OrderPaymentMethodType {
    // A code that maps to one of these four channels decides the result at once; any other code
    // falls through, and the raw code string still joins the keyword tokens below.
    when (PaymentChannelCode.fromValue(code)) {
        PaymentChannelCode.CASH -> return OrderPaymentMethodType.CASH
        PaymentChannelCode.MEMBER_PAY -> return OrderPaymentMethodType.MEMBER_BALANCE
        PaymentChannelCode.QRIS_V1,
        PaymentChannelCode.CDCP_V1 -> return OrderPaymentMethodType.QRIS
        PaymentChannelCode.NFC_V1 -> return OrderPaymentMethodType.NFC
        else -> Unit
    }

    // No known channel code: match keywords in the code and names
    val tokens = listOfNotNull(code, primaryName, secondaryName)
        .map { it.trim().lowercase() }

    // Rules run top to bottom and the first hit wins, so order decides overlaps: a name like "QRIS
    // Transfer" hits the transfer rule before the qris rule and becomes BANK_TRANSFER. With all
    // three inputs null the token list is empty and the result is OTHER.
    return when {
        // An exact match on "rmb", and on "qr" below, rather than contains keeps these short words
        // from matching inside longer names.
        tokens.any { it.contains("cash_rmb") || it.contains("rmb cash") || it == "rmb" } -> OrderPaymentMethodType.CASH_RMB
        tokens.any { it.contains("member") || it.contains("balance") || it.contains("wallet") } -> OrderPaymentMethodType.MEMBER_BALANCE
        tokens.any { it.contains("bank_card") || it.contains("bank card") || it.contains("card") || it.contains("visa") || it.contains("master") } -> OrderPaymentMethodType.BANK_CARD
        tokens.any { it.contains("bank_transfer") || it.contains("bank transfer") || it.contains("transfer") } -> OrderPaymentMethodType.BANK_TRANSFER
        tokens.any { it.contains("qris") } -> OrderPaymentMethodType.QRIS
        tokens.any { it.contains("nfc") || it.contains("tap to pay") || it.contains("contactless") } -> OrderPaymentMethodType.NFC
        tokens.any { it.contains("qr_code") || it.contains("qr code") || it == "qr" || it.contains("scan") } -> OrderPaymentMethodType.QR_CODE
        tokens.any { it.contains("edc") || it.contains("pos") || it.contains("terminal") } -> OrderPaymentMethodType.EDC
        else -> OrderPaymentMethodType.OTHER
    }
}
