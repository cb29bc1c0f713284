/*
 * Maps the stored strings "0" and "1" to flags.
 */
package com.selvero.xyxpos.core.data.shop

enum class ShopBinaryFlag(val value: String) {
    DISABLED("0"),
    ENABLED("1");

    companion object {
        fun fromValue(value: String?): ShopBinaryFlag? {
            // Exact match only, so " 1" yields null.
            return entries.firstOrNull { it.value == value }
        }
    }
}
