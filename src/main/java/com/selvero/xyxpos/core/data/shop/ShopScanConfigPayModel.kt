/*
 * Parses pay models leniently: " after " is trimmed and uppercased to AFTER, while null or unknown
 * yields null.
 */
package com.selvero.xyxpos.core.data.shop

enum class ShopScanConfigPayModel {
    BEFORE,
    AFTER;

    companion object {
        fun fromValue(value: String?): ShopScanConfigPayModel? {
            return entries.firstOrNull { it.name == value.orEmpty().trim().uppercase() }
        }
    }
}
