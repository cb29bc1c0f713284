/*
 * Turns a period preset into shop-time-zone date strings: yyyy-MM-dd for requests and dd/MM/yyyy
 * for display. computeInclusiveDateRange builds every range and caps each end at the shop's today.
 * computeDateRange and buildDisplayRange both start from that pair, so request and display ranges
 * stay in step.
 */
package com.selvero.xyxpos.pos.bean.member

import androidx.annotation.StringRes
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.pos.R
import java.util.Calendar
import java.util.Locale

/**
 * Each preset carries the string resource used as its label.
 */
enum class MemberTransactionDatePreset(@StringRes val labelResId: Int) {
    TODAY(R.string.pos_today),
    THIS_WEEK(R.string.pos_this_week),
    THIS_MONTH(R.string.pos_this_month),
    CUSTOM(R.string.pos_customize_2);

    companion object {
        private const val API_DATE_PATTERN = "yyyy-MM-dd"
        private const val DISPLAY_DATE_PATTERN = "dd/MM/yyyy"

        private fun todayDate(): String {
            return CoreTimeManager.formatShopDateTime(System.currentTimeMillis(), API_DATE_PATTERN)
        }

        /** 结束日不得晚于当前日 */
        private fun capEndDate(endDate: String): String {
            val today = todayDate()
            // Plain string comparison works because zero-padded yyyy-MM-dd strings sort in date
            // order; an empty end is never greater, so it passes through unchanged.
            return if (endDate > today) today else endDate
        }

        private fun nextDate(date: String): String {
            // If the text does not parse as yyyy-MM-dd, the input is returned unchanged rather
            // than advanced.
            val parsed = CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
                date,
                listOf(API_DATE_PATTERN),
                CoreTimeManager.currentShopTimeZone(),
                Locale.US,
                false,
                true
            ) ?: return date
            val calendar = Calendar.getInstance(CoreTimeManager.currentShopTimeZone())
            calendar.time = parsed
            // Adding one day through Calendar rolls over month and year ends.
            calendar.add(Calendar.DATE, 1)
            return CoreTimeManager.formatShopDateTime(calendar.timeInMillis, API_DATE_PATTERN)
        }

        fun computeInclusiveDateRange(
            preset: MemberTransactionDatePreset,
            customBegin: String? = null,
            customEnd: String? = null
        ): Pair<String, String> {
            return when (preset) {
                TODAY -> {
                    val today = todayDate()
                    today to today
                }
                THIS_WEEK -> {
                    val calendar = Calendar.getInstance(CoreTimeManager.currentShopTimeZone())
                    calendar.firstDayOfWeek = Calendar.MONDAY
                    // With Monday as first day, this moves to the Monday of the current week; on a
                    // Sunday that is six days back, and adding six days below reaches Sunday,
                    // which the cap then trims to today.
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
                    val begin = CoreTimeManager.formatShopDateTime(calendar.timeInMillis, API_DATE_PATTERN)
                    calendar.add(Calendar.DAY_OF_WEEK, 6)
                    val end = capEndDate(CoreTimeManager.formatShopDateTime(calendar.timeInMillis, API_DATE_PATTERN))
                    begin to end
                }
                THIS_MONTH -> {
                    val calendar = Calendar.getInstance(CoreTimeManager.currentShopTimeZone())
                    calendar.set(Calendar.DAY_OF_MONTH, 1)
                    val begin = CoreTimeManager.formatShopDateTime(calendar.timeInMillis, API_DATE_PATTERN)
                    // getActualMaximum gives the real last day of the current month, from 28 to
                    // 31.
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                    val end = capEndDate(CoreTimeManager.formatShopDateTime(calendar.timeInMillis, API_DATE_PATTERN))
                    begin to end
                }
                // Null custom bounds become empty strings; the end is still capped at today.
                CUSTOM -> customBegin.orEmpty() to capEndDate(customEnd.orEmpty())
            }
        }

        fun computeDateRange(
            preset: MemberTransactionDatePreset,
            customBegin: String? = null,
            customEnd: String? = null
        ): Pair<String, String> {
            val (begin, endInclusive) = computeInclusiveDateRange(preset, customBegin, customEnd)
            // A blank end stays empty; otherwise the end becomes the following day, so an
            // inclusive range ending on day N is sent as ending before day N+1.
            val endExclusive = endInclusive.takeIf { it.isNotBlank() }?.let(::nextDate)
            return begin to endExclusive.orEmpty()
        }

        fun formatDisplayDate(apiDate: String?): String {
            if (apiDate.isNullOrBlank()) return "--"
            // Only the part before the first space is parsed, so a trailing time portion is
            // dropped.
            val rawDate = apiDate.trim().substringBefore(" ")
            // When parsing fails, the original untrimmed text is shown as it is.
            val parsed = CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
                rawDate,
                listOf(API_DATE_PATTERN),
                CoreTimeManager.currentShopTimeZone(),
                Locale.US,
                false,
                true
            ) ?: return apiDate
            return CoreTimeManager.formatShopDateTime(parsed.time, DISPLAY_DATE_PATTERN)
        }

        fun buildDisplayRange(
            preset: MemberTransactionDatePreset,
            customBegin: String? = null,
            customEnd: String? = null
        ): Pair<String, String> {
            val (beginApiDate, endApiDate) = computeInclusiveDateRange(preset, customBegin, customEnd)
            // Empty custom bounds show as the -- placeholder.
            return formatDisplayDate(beginApiDate) to formatDisplayDate(endApiDate)
        }
    }
}
