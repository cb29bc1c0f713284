/*
 * Lists final QRIS payment states.
 */
package com.selvero.xyxpos.core.data.payment

enum class QrisPaymentTerminalResult {
    PAID,
    CANCELLED,
    FAILED,
    REFUNDED;

    companion object {
        fun fromValue(value: String?): QrisPaymentTerminalResult? {
            // Matches names case-insensitively after trimming; null or unknown input yields null.
            return entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) }
        }
    }
}
