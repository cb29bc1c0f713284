/*
 * Lists backend transaction states and parses their text form.
 */
package com.selvero.xyxpos.core.data.payment

enum class PaymentTransactionState(val value: String) {
    WAIT("WAIT"),
    EXPIRED("EXPIRED"),
    PAY("PAY"),
    REFUND("REFUND");

    companion object {
        fun fromValue(value: String?): PaymentTransactionState? {
            // Trims and uppercases first, so " pay " yields PAY, while null or unknown text yields
            // null.
            val normalized = value?.trim()?.uppercase()
            return entries.firstOrNull { it.value == normalized }
        }
    }
}
