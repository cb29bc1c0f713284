/*
 * Maps a string to an order-type constant by exact, case-sensitive name match, returning null
 * otherwise.
 */
package com.selvero.xyxpos.core.data.shop

enum class ShopScanConfigOrderType {
    ORDER,
    PAY_ORDER;

    companion object {
        fun fromValue(value: String?): ShopScanConfigOrderType? =
            entries.firstOrNull { it.name == value }
    }
}
