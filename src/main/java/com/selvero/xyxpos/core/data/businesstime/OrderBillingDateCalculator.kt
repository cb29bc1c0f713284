/*
 * Assigns an order to a business date by matching the order's time in the shop's zone against the
 * settlement detail intervals. The instant is formatted as wall-clock text in the shop zone and
 * then parsed back as UTC. This puts order time and detail start/end strings on one offset-free
 * scale. Intervals are tried in start order. If none contains the order, the nearest interval's
 * start time of day decides between the calendar date and the day before. With no details at all,
 * the calendar date is returned.
 */
package com.selvero.xyxpos.core.data.businesstime

import com.selvero.xyxpos.core.util.CoreDateTimeFormatter

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 订单 billingDate 以营业结算详情的夜间跨日区间为准，不把订单时间再解释成本机时间。
 */
object OrderBillingDateCalculator {
    /**
     * UTC serves only as a neutral zone, so parsing and date arithmetic on wall-clock values apply
     * no offset or DST shift.
     */
    private val WALL_CLOCK_ZONE: TimeZone = TimeZone.getTimeZone("UTC")

    fun calculate(
        createAtMillis: Long,
        details: List<ShopBusinessTimeDetailSnapshot>,
        shopTimeZone: TimeZone,
    ): String {
        val shopWallClock = CoreDateTimeFormatter.formatInTimeZone(
            Date(createAtMillis),
            "yyyy-MM-dd HH:mm:ss.SSS",
            shopTimeZone,
            Locale.US,
            allowLegacyLiterals = false,
        )
        val wallClockTimestamp = parseWallClock(shopWallClock, "yyyy-MM-dd HH:mm:ss.SSS")
        // Sorting on the string works because fixed-width "yyyy-MM-dd HH:mm:ss" text sorts
        // lexically in time order.
        val orderedDetails = details.sortedBy { it.startTime }
        if (orderedDetails.isEmpty()) return shopWallClock.take(10)

        for (detail in orderedDetails) {
            val start = parseWallClock(detail.startTime, "yyyy-MM-dd HH:mm:ss")
            // 结束时间只精确到秒；算到下一秒首毫秒，23:59:59.x 订单仍归入本区间。
            val endExclusive = parseWallClock(detail.endTime, "yyyy-MM-dd HH:mm:ss") + 1_000L
            // The interval is half-open. For an end of 02:00:00, an order at 02:00:00.999 still
            // matches, while one at 02:00:01.000 does not.
            if (wallClockTimestamp in start until endExclusive) {
                return detail.businessDate
            }
        }

        // This is a lexical string comparison. An order before the first start uses the first
        // detail. An order after the last interval, or in a gap between intervals, uses the last
        // detail.
        val nearest = if (shopWallClock < orderedDetails.first().startTime) {
            orderedDetails.first()
        } else {
            orderedDetails.last()
        }

        // The comparison uses time of day only. With a nearest start of 06:00:00, an order at
        // 03:15:00.000 counts as the previous day and one at 07:00:00.000 counts as its own date.
        val nearestStartTime = nearest.startTime.substring(11)
        val orderTime = shopWallClock.substring(11)
        return if (orderTime >= nearestStartTime) {
            shopWallClock.take(10)
        } else {
            // Subtracting a day on the UTC calendar rolls month and year boundaries correctly.
            val wallClockCalendar = Calendar.getInstance(WALL_CLOCK_ZONE, Locale.US)
            wallClockCalendar.timeInMillis = wallClockTimestamp
            wallClockCalendar.add(Calendar.DATE, -1)
            CoreDateTimeFormatter.formatInTimeZone(
                wallClockCalendar.time,
                "yyyy-MM-dd",
                WALL_CLOCK_ZONE,
                Locale.US,
                allowLegacyLiterals = false,
            )
        }
    }

    /**
     * Parsing is lenient. Text that cannot be parsed throws IllegalArgumentException rather than
     * returning a sentinel.
     */
    private fun parseWallClock(value: String, pattern: String): Long {
        return CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
            value = value,
            patterns = listOf(pattern),
            timeZone = WALL_CLOCK_ZONE,
            locale = Locale.US,
            allowLegacyLiterals = false,
            lenient = true,
        )?.time ?: throw IllegalArgumentException("营业结算时间无法解析 value=$value")
    }
}
