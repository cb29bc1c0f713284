/*
 * Picks the ad file names whose schedule window covers the current minute in the shop's time zone.
 * The first schedule whose start and end parse and contain that minute wins, and null means there
 * is no config, no matching window or no non-blank names.
 */
package com.selvero.xyxpos.ad.data

import com.selvero.xyxpos.ad.bean.AdConfig
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.util.Calendar

object AdScheduleManager {

    fun scheduledFileNames(config: AdConfig?): Set<String>? {
        val safeConfig = config ?: return null
        val calendar = Calendar.getInstance(CoreTimeManager.currentShopTimeZone())
        val currentMinute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)

        val active = safeConfig.schedules.firstOrNull { schedule ->
            isTimeInRange(currentMinute, schedule.startTime, schedule.endTime)
        } ?: return null

        return active.files
            .mapNotNull { file -> file.name.takeIf { it.isNotBlank() } }
            .toSet()
            .takeIf { it.isNotEmpty() }
    }

    private fun isTimeInRange(currentMinute: Int, startTime: String, endTime: String): Boolean {
        val start = parseMinuteOfDay(startTime) ?: return false
        val end = parseMinuteOfDay(endTime) ?: return false
        // An end before the start wraps past midnight, so 22:00 to 02:00 gives start 1320 and end
        // 120, and both 23:30 (1410) and 01:00 (60) match.
        return if (end < start) {
            currentMinute >= start || currentMinute < end
        } else {
            // The end is exclusive, so equal start and end times never match.
            currentMinute in start until end
        }
    }

    private fun parseMinuteOfDay(value: String): Int? {
        val separator = value.indexOf(':')
        if (separator <= 0 || separator == value.lastIndex) return null

        val hour = value.substring(0, separator).toIntOrNull() ?: return null
        val minute = value.substring(separator + 1).toIntOrNull() ?: return null
        if (hour !in 0..23 || minute !in 0..59) return null

        return hour * 60 + minute
    }
}
