/*
 * Decides whether an ad plan plays at a given moment and when the next window boundary falls, in
 * the given time zone. isEnabled checks the status, the all-day type and the daily window.
 * planWindows collects the windows of enabled, time-limited plans, and nextChangeAt turns those
 * windows into the nearest future boundary instant. Every time string passes through seconds,
 * which converts it to seconds since midnight.
 */
package com.selvero.xyxpos.core.data.ad

import java.util.Calendar
import java.util.TimeZone

object AdPlaybackSchedulePolicy {
    /**
     * Matches H:MM or HH:MM with optional :SS; find accepts a match anywhere in the string.
     */
    private val timePattern = Regex("(\\d{1,2}):(\\d{2})(?::(\\d{2}))?")

    fun isEnabled(
        plan: AdPlanEntity,
        now: Long,
        zone: TimeZone
    ): Boolean {
        if (!AdPlanLifecyclePolicy.isStatusEnabled(plan.status)) return false
        if (plan.playType.equals("ALL_DAY", ignoreCase = true)) return true
        // A plan with neither time set plays all day.
        if (plan.playStartTime.isNullOrBlank() && plan.playEndTime.isNullOrBlank()) return true

        // A missing start means midnight and a missing end means end of day; an unparseable time
        // disables the plan.
        val start = seconds(
            value = plan.playStartTime,
            defaultValue = 0
        ) ?: return false
        val end = seconds(
            value = plan.playEndTime,
            defaultValue = 24 * 60 * 60
        ) ?: return false
        val calendar = Calendar.getInstance(zone).apply {
            timeInMillis = now
        }
        val current = calendar.get(Calendar.HOUR_OF_DAY) * 3_600 +
            calendar.get(Calendar.MINUTE) * 60 +
            calendar.get(Calendar.SECOND)

        // A start after the end is a window that crosses midnight: with 22:00–06:00, 23:00 and
        // 05:00 are inside and 12:00 is not. Equal start and end give an empty window.
        return if (start <= end) {
            current in start until end
        } else {
            current >= start || current < end
        }
    }

    fun nextChangeAt(
        windows: List<Pair<String?, String?>>,
        now: Long,
        zone: TimeZone
    ): Long? {
        // Unparseable times are dropped, and no parseable times at all yield null.
        return windows.flatMap { (start, end) ->
            listOfNotNull(
                seconds(start, 0),
                seconds(end, 24 * 60 * 60)
            )
        }
            .map { second ->
                Calendar.getInstance(zone).apply {
                    timeInMillis = now
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                    // An end of 24:00 becomes the next midnight.
                    if (second == 24 * 60 * 60) {
                        add(Calendar.DATE, 1)
                    } else {
                        set(Calendar.HOUR_OF_DAY, second / 3_600)
                        set(Calendar.MINUTE, second / 60 % 60)
                        set(Calendar.SECOND, second % 60)
                    }
                    // Moments already passed today fall on the next day
                    if (timeInMillis <= now) {
                        // With now at 10:00 and a 09:00–18:00 window, the start moves to tomorrow
                        // 09:00, so the minimum is 18:00 today.
                        add(Calendar.DATE, 1)
                    }
                }.timeInMillis
            }
            .minOrNull()
    }

    fun planWindows(
        plans: List<AdPlanEntity>
    ): List<Pair<String?, String?>> = plans
        .filter { plan ->
            AdPlanLifecyclePolicy.isStatusEnabled(plan.status) &&
                !plan.playType.equals("ALL_DAY", ignoreCase = true) &&
                (!plan.playStartTime.isNullOrBlank() || !plan.playEndTime.isNullOrBlank())
        }
        .map { it.playStartTime to it.playEndTime }

    /**
     * Returns defaultValue for blank input, null when no valid time is found, and otherwise
     * seconds since midnight, so "07:30" gives 27000. 24:00 is accepted only when the default is
     * end of day, which rejects it as a start.
     */
    private fun seconds(value: String?, defaultValue: Int): Int? {
        if (value.isNullOrBlank()) return defaultValue
        val match = timePattern.find(value) ?: return null
        val hour = match.groupValues[1].toInt()
        val minute = match.groupValues[2].toInt()
        val second = match.groupValues[3].toIntOrNull() ?: 0
        return when {
            hour == 24 && minute == 0 && second == 0 && defaultValue == 24 * 60 * 60 -> hour * 3_600
            hour !in 0..23 || minute !in 0..59 || second !in 0..59 -> null
            else -> hour * 3_600 + minute * 60 + second
        }
    }
}
