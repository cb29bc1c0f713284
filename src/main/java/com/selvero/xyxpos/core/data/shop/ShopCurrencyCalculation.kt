/*
 * Maps a stored rounding setting to the RoundingMode it stands for.
 */
package com.selvero.xyxpos.core.data.shop

import java.math.RoundingMode

enum class ShopCurrencyCalculation(
    val value: String,
    val roundingMode: RoundingMode,
) {
    ROUND(value = "ROUND", roundingMode = RoundingMode.HALF_UP),
    FLOOR(value = "FLOOR", roundingMode = RoundingMode.FLOOR),
    CEIL(value = "CEIL", roundingMode = RoundingMode.CEILING),
    ;

    companion object {
        fun resolve(value: String?): ShopCurrencyCalculation {
            val normalized = value?.trim().orEmpty()
            // The match trims and ignores case, so " floor " gives FLOOR; null or unknown values
            // fall back to ROUND.
            return entries.firstOrNull { it.value.equals(normalized, ignoreCase = true) } ?: ROUND
        }
    }
}
