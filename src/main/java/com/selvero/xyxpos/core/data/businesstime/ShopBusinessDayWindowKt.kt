/*
 * Finds the business day that contains a given instant for a shop. It first checks that the record
 * and its details share one scope. It then scans the detail ranges, parsed as wall-clock times in
 * the given zone, and returns the first range that holds the instant. If none does, it builds a
 * rolling day from newTime, an HH:mm:ss cut-off, starting at the latest cut-off not after the
 * instant.
 */
@file:JvmName("ShopBusinessDayWindowKt")

package com.selvero.xyxpos.core.data.businesstime

import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun resolveShopBusinessDayWindow(
    snapshot: ShopBusinessTimeRecordSnapshot,
    nowMillis: Long,
    timeZone: TimeZone
): ShopBusinessDayWindow? {
    // Returns null here rather than failing on the record-ID and newTime checks further down.
    if (snapshot.isMidnightSentinel) return null
    val recordId = requireNotNull(snapshot.recordId) { "营业结算时间记录缺少 ID" }
    require(snapshot.shopId > 0L) { "营业结算时间记录缺少有效门店" }
    // A detail from another shop or record throws instead of being skipped.
    require(snapshot.details.all { it.shopId == snapshot.shopId && it.recordId == recordId }) {
        "营业结算时间明细与主记录作用域不一致"
    }

    snapshot.details.forEach { detail ->
        val startAtMillis = parseShopWallClockMillis(detail.startTime, timeZone)
        val endAtMillis = parseShopWallClockMillis(detail.endTime, timeZone)
        // Keeps the one-second addition below from overflowing Long.
        require(endAtMillis <= Long.MAX_VALUE - ONE_SECOND_MILLIS) { "营业结算时间明细结束值溢出" }
        // Detail end times are inclusive to the second.
        val endAtMillisExclusive = endAtMillis + ONE_SECOND_MILLIS
        require(endAtMillisExclusive > startAtMillis) { "营业结算时间明细范围无效" }
        // Example: an end of 10:00:00 becomes an exclusive 10:00:01.000, so 10:00:00.999 matches
        // and 10:00:01 does not. Details are checked in list order, so where ranges overlap the
        // earlier one wins.
        if (nowMillis in startAtMillis until endAtMillisExclusive) {
            return ShopBusinessDayWindow(
                businessDate = detail.businessDate,
                startAtMillis = startAtMillis,
                endAtMillisExclusive = endAtMillisExclusive
            )
        }
    }

    // Reached only when no detail covers nowMillis; a missing newTime throws here.
    return requireNotNull(snapshot.newTime) { "营业结算时间记录缺少 newTime" }
        .deriveRollingBusinessDayWindow(nowMillis, timeZone)
}

private fun String.deriveRollingBusinessDayWindow(
    nowMillis: Long,
    timeZone: TimeZone
): ShopBusinessDayWindow {
    val parts = split(':')
    // Needs exactly three colon-separated integers in range, so "6:00:00" passes and "06:00"
    // fails.
    require(parts.size == 3) { "营业结算时间格式无效：$this" }
    val hour = requireNotNull(parts[0].toIntOrNull()) { "营业结算时间小时无效：$this" }
    val minute = requireNotNull(parts[1].toIntOrNull()) { "营业结算时间分钟无效：$this" }
    val second = requireNotNull(parts[2].toIntOrNull()) { "营业结算时间秒值无效：$this" }
    require(hour in 0..23 && minute in 0..59 && second in 0..59) { "营业结算时间值无效：$this" }

    val localCalendar = Calendar.getInstance(timeZone).apply {
        timeInMillis = nowMillis
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, second)
        set(Calendar.MILLISECOND, 0)
    }
    // Example: with a cut-off of 06:00:00 and now at 03:00 on the 5th, 06:00 on the 5th is later
    // than now, so the start moves back to 06:00 on the 4th and the date is the 4th.
    if (nowMillis < localCalendar.timeInMillis) {
        localCalendar.add(Calendar.DAY_OF_MONTH, -1)
    }
    // The end is one calendar day after the start in the shop zone, so across a daylight-saving
    // change the window can be 23 or 25 hours long.
    val endCalendar = (localCalendar.clone() as Calendar).apply {
        add(Calendar.DAY_OF_MONTH, 1)
    }
    return ShopBusinessDayWindow(
        businessDate = localCalendar.time.formatShopDate(timeZone),
        startAtMillis = localCalendar.timeInMillis,
        endAtMillisExclusive = endCalendar.timeInMillis
    )
}

private fun parseShopWallClockMillis(value: String, timeZone: TimeZone): Long {
    val parsed = CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
        value,
        listOf(SHOP_DATE_TIME_PATTERN),
        timeZone,
        Locale.US,
        false,
        true
    )
    // Null from the formatter means the value did not match the pattern.
    return requireNotNull(parsed) { "营业结算日期时间值无效：$value" }.time
}

/**
 * The business date is the window start rendered as yyyy-MM-dd in the shop zone.
 */
private fun Date.formatShopDate(timeZone: TimeZone): String {
    return CoreDateTimeFormatter.formatInTimeZone(
        this,
        SHOP_DATE_PATTERN,
        timeZone,
        Locale.US,
        false
    )
}

private const val SHOP_DATE_PATTERN = "yyyy-MM-dd"

private const val SHOP_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss"

private const val ONE_SECOND_MILLIS = 1_000L
