/*
 * Maps order types and configured strings to the order categories that an additional shop fee
 * applies to.
 */
package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.order.OrderType

enum class ShopAdditionalFeeApplicableType(val apiValue: String) {
    DINE_IN("DINE_IN"),
    TAKE_OUT("TAKE_OUT"),
    NO_TABLE_IN("NO_TABLE_IN");

    companion object {
        /**
         * Returns null whenever OrderType.fromValue cannot resolve the value.
         */
        fun fromOrderType(value: String?): ShopAdditionalFeeApplicableType? = when (OrderType.fromValue(value)) {
            OrderType.DINE_IN -> DINE_IN
            OrderType.TAKE_OUT -> TAKE_OUT
            OrderType.NO_TABLE_IN -> NO_TABLE_IN
            null -> null
        }

        /**
         * Accepts loosely formatted lists by stripping brackets and both quote styles before
         * splitting on commas, so ["DINE_IN", 'TAKE_OUT'] yields {DINE_IN, TAKE_OUT}; a null input
         * becomes a single blank token and gives an empty set.
         */
        fun parseConfiguredTypes(value: String?): Set<ShopAdditionalFeeApplicableType> {
            return value.orEmpty()
                .replace("[", "")
                .replace("]", "")
                .replace("\"", "")
                .replace("'", "")
                .split(',')
                .mapNotNull { token ->
                    val normalized = token.trim()
                    if (normalized.isBlank()) {
                        null
                    } else {
                        // Matching is exact and case-sensitive, unknown tokens are dropped without
                        // error, and duplicate tokens collapse in the set.
                        entries.firstOrNull { it.apiValue == normalized }
                    }
                }
                .toSet()
        }
    }
}
