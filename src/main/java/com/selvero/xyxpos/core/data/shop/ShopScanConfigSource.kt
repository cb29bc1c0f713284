/*
 * Lists order sources. requireCanonicalValue returns the exact matching name, or throws
 * IllegalArgumentException for null or any non-matching string, including a different case.
 */
package com.selvero.xyxpos.core.data.shop

enum class ShopScanConfigSource {
    WAITER,
    CASHIER,
    SCAN,
    SELF;

    companion object {
        fun fromValue(value: String?): ShopScanConfigSource? =
            entries.firstOrNull { it.name == value }

        fun requireCanonicalValue(value: String?): String =
            fromValue(value)?.name
                ?: throw IllegalArgumentException("订单来源不符合 CateringX 枚举: ${value.orEmpty()}")
    }
}
