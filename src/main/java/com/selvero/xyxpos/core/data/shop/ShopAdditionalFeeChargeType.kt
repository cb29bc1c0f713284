/*
 * Parses the charge scope of an additional fee from its stored string.
 */
package com.selvero.xyxpos.core.data.shop

import java.util.Locale

enum class ShopAdditionalFeeChargeType(val value: String) {
    ALL("ALL"),
    CONDITION("CONDITION");

    companion object {
        /**
         * Trims the value and upper-cases it with Locale.ROOT, so " condition " gives CONDITION,
         * while null or unknown input gives null.
         */
        fun fromValue(value: String?): ShopAdditionalFeeChargeType? {
            return entries.firstOrNull { it.value == value?.trim()?.uppercase(Locale.ROOT) }
        }
    }
}
