/*
 * Holds one device's KDS work settings and turns the free-form order time range into a canonical
 * storage value such as "30m", "3h" or "7d". Every reader of the range first runs
 * normalizeOrderTimeRangeStorageValue, so the display text, the normalized copy and the
 * millisecond window agree even when the stored text is a localized label. The window is capped at
 * 30 days.
 */
package com.selvero.xyxpos.core.kds

import android.content.Context
import com.selvero.xyxpos.core.R
import kotlin.text.Regex

/**
 * 当前设备 KDS 工作设置。
 */
data class KdsStationSettings(
    val workResponsibilities: Set<KdsWorkResponsibility> = KdsWorkResponsibility.defaultSet(),
    val workModeText: String = KdsWorkResponsibility.format(workResponsibilities),
    val stallBindingMode: KdsStallBindingMode = KdsStallBindingMode.ALL,
    val boundStallIds: Set<Long> = emptySet(),
    val voicePromptEnabled: Boolean = true,
    val mergeSameDishEnabled: Boolean = true,
    val orderTimeRangeText: String = DEFAULT_ORDER_TIME_RANGE_STORAGE_VALUE,
    val allowLocalSoldOut: Boolean = true
) {
    /**
     * Shows the context's localized last-three-hours string for the default range and shows the
     * storage value for every other range.
     */
    fun localizedOrderTimeRangeText(context: Context): String = orderTimeRangeDisplayText(
        context.getString(R.string.core_last_3_h)
    )

    /**
     * Any input that normalizes to "3h", including blank or unrecognized text, shows the caller's
     * label; "90 minutes" shows as "90m".
     */
    fun orderTimeRangeDisplayText(defaultThreeHoursText: String): String =
        normalizeOrderTimeRangeStorageValue(orderTimeRangeText).let { normalized ->
            if (normalized == DEFAULT_ORDER_TIME_RANGE_STORAGE_VALUE) {
                defaultThreeHoursText
            } else {
                normalized
            }
        }

    /**
     * Returns the same instance when the text is already canonical, which avoids a copy; otherwise
     * returns a copy with only the range text changed.
     */
    fun normalizedOrderTimeRangeSettings(): KdsStationSettings {
        val normalized = normalizeOrderTimeRangeStorageValue(orderTimeRangeText)
        if (normalized == orderTimeRangeText) return this
        return copy(orderTimeRangeText = normalized)
    }

    fun displayRangeMillis(): Long = normalizeOrderTimeRangeStorageValue(orderTimeRangeText).let { storageValue ->
        val matchResult = STORAGE_VALUE_PATTERN.matchEntire(storageValue)
        // After normalization the value always matches the pattern, so the default amount here is
        // only a fallback.
        val amount = matchResult?.groupValues?.getOrNull(1)?.toLongOrNull()
            ?.coerceAtLeast(1L) ?: DEFAULT_ORDER_TIME_RANGE_AMOUNT
        // The last character picks the unit, and 'h' falls through to the hour multiplier.
        val multiplier = when (storageValue.lastOrNull()) {
            MINUTE_STORAGE_SUFFIX -> 60_000L
            DAY_STORAGE_SUFFIX -> 24L * 60L * 60L * 1_000L
            else -> 60L * 60L * 1_000L
        }
        // Capping the amount before multiplying keeps the product within the 30-day limit and away
        // from Long overflow: "45d" gives min(45, 30) * 86,400,000 = 2,592,000,000 ms, while "90m"
        // gives 5,400,000 ms.
        amount.coerceAtMost(MAX_ORDER_TIME_RANGE_MILLIS / multiplier) * multiplier
    }

    companion object {
        const val DEFAULT_ORDER_TIME_RANGE_MILLIS = 3 * 60 * 60 * 1000L
        const val DEFAULT_ORDER_TIME_RANGE_STORAGE_VALUE = "3h"
        private const val DEFAULT_ORDER_TIME_RANGE_AMOUNT = 3L
        private const val MAX_ORDER_TIME_RANGE_MILLIS = 30L * 24L * 60L * 60L * 1_000L
        private const val MINUTE_STORAGE_SUFFIX = 'm'
        private const val HOUR_STORAGE_SUFFIX = 'h'
        private const val DAY_STORAGE_SUFFIX = 'd'
        /**
         * Canonical form is one or more digits followed by a single unit letter, matched against
         * the whole string.
         */
        private val STORAGE_VALUE_PATTERN = Regex("^(\\d+)([mhd])$")
        private val NUMBER_PATTERN = Regex("\\d+")

        /**
         * Words for minutes, days and hours in several languages are matched as substrings of
         * lowercased text, so localized labels map back to a unit.
         */
        private val MINUTE_MARKERS = listOf(
            "分钟",
            "minute",
            "minut",
            "menit",
            "minuto",
            "минут",
            "دقيق",
            "phút",
            "นาที"
        )

        private val DAY_MARKERS = listOf(
            "天",
            "day",
            "jour",
            "ден",
            "hari",
            "día",
            "dia",
            "يوم",
            "ngày",
            "วัน"
        )

        private val HOUR_MARKERS = listOf(
            "小时",
            "hour",
            "heure",
            "jam",
            "hora",
            "час",
            "ساع",
            "giờ",
            "ชั่วโมง"
        )

        /**
         * Works in two passes: first the compact form with spaces removed, so " 5 H " becomes "5h"
         * and "0m" becomes "1m"; failing that, the first digit run plus a unit word, so "Last 30
         * minutes" becomes "30m". Null, blank or unitless text yields "3h", and a digit run too
         * long for Long falls back to an amount of 3.
         */
        fun normalizeOrderTimeRangeStorageValue(value: String?): String {
            val directStorageValue = value.orEmpty().trim().lowercase().replace(" ", "")
            STORAGE_VALUE_PATTERN.matchEntire(directStorageValue)?.let { match ->
                val amount = match.groupValues[1].toLongOrNull()?.coerceAtLeast(1L) ?: DEFAULT_ORDER_TIME_RANGE_AMOUNT
                return "$amount${match.groupValues[2]}"
            }

            val text = value.orEmpty().trim().lowercase()
            val amount = NUMBER_PATTERN.find(text)?.value
                ?.toLongOrNull()
                ?.coerceAtLeast(1L)
                ?: DEFAULT_ORDER_TIME_RANGE_AMOUNT
            // Minute words are checked before day and hour words, so text that contains several
            // takes the first hit in this order.
            val suffix = when {
                MINUTE_MARKERS.any { text.contains(it) } -> MINUTE_STORAGE_SUFFIX
                DAY_MARKERS.any { text.contains(it) } -> DAY_STORAGE_SUFFIX
                HOUR_MARKERS.any { text.contains(it) } -> HOUR_STORAGE_SUFFIX
                // Catches a bare "h" after a number, such as "2 h", which no hour word covers.
                Regex("\\b\\d+\\s*h\\b").containsMatchIn(text) -> HOUR_STORAGE_SUFFIX
                else -> return DEFAULT_ORDER_TIME_RANGE_STORAGE_VALUE
            }
            return "$amount$suffix"
        }
    }
}
