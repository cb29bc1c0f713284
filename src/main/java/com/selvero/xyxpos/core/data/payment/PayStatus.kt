/*
 * Payment states keyed by their wire strings, with flags for settled and reversed states.
 */
package com.selvero.xyxpos.core.data.payment

enum class PayStatus(val value: String) {
    UNPAID("UNPAID"),
    PAID("PAID"),
    REFUND("REFUND"),
    CANCEL("CANCEL");

    val isTerminal: Boolean
        get() = this != UNPAID

    val isReversed: Boolean
        get() = this == REFUND || this == CANCEL

    companion object {
        fun fromValue(value: String?): PayStatus? {
            // Trims and upper-cases, so " paid " matches PAID; null or unknown text returns null.
            val normalized = value?.trim()?.uppercase()
            return entries.firstOrNull { it.value == normalized }
        }
    }
}
