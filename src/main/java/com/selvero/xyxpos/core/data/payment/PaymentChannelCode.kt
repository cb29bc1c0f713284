/*
 * Known payment channel codes matched against server strings.
 */
package com.selvero.xyxpos.core.data.payment

enum class PaymentChannelCode(val value: String) {
    QRIS_V1("QRIS_V1"),
    CDCP_V1("CDCP_V1"),
    CASH("CASH"),
    NFC_V1("NFC_V1"),
    MEMBER_PAY("MEMBER_PAY");

    companion object {
        fun fromValue(value: String?): PaymentChannelCode? {
            // Case and surrounding spaces are ignored, and null or unlisted codes give null.
            val normalized = value?.trim()?.uppercase()
            return entries.firstOrNull { it.value == normalized }
        }
    }
}
