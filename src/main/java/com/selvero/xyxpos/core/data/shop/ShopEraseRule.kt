/*
 * Lists the three erase rules; fromValue needs exact text and returns null for null or unknown
 * text.
 */
package com.selvero.xyxpos.core.data.shop

enum class ShopEraseRule(val value: String) {
    FLOOR("FLOOR"),
    CEIL("CEIL"),
    HALF_UP("HALF_UP");

    companion object {
        fun fromValue(value: String?): ShopEraseRule? = entries.firstOrNull { it.value == value }
    }
}
