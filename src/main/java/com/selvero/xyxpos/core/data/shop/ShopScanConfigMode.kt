/*
 * Maps stored mode strings to constants by exact name; null or unmatched gives null.
 */
package com.selvero.xyxpos.core.data.shop

enum class ShopScanConfigMode {
    TABLE,
    CALL;

    companion object {
        fun fromValue(value: String?): ShopScanConfigMode? = entries.firstOrNull { it.name == value }
    }
}
