/*
 * Turns a set of daily "HH:mm" reset times into instants in a named time zone. latestSlot finds
 * the most recent time at or before now, falling back to the previous day's last slot, and keys it
 * as "yyyy-MM-dd <time>". nextTime finds the first later slot, rolling over to the next day.
 */
package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

data class DiningQueueResetSchedule(val times: Set<String>, val timeZone: String) {
    private data class Slot(val time: String, val at: Long)

    data class Due(val key: String, val at: Long)

    private fun day(now: Long) = Calendar.getInstance(TimeZone.getTimeZone(timeZone), Locale.ROOT).apply {
        timeInMillis = now
    }

    /**
     * The hour is read before the colon and the minute after it, and slots are sorted by instant.
     */
    private fun Calendar.slots(): List<Slot> = times.sorted().map { time ->
        val at = (clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, time.substringBefore(':').toInt())
            set(Calendar.MINUTE, time.substringAfter(':').toInt())
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        Slot(time, at)
    }.sortedBy { it.at }

    /**
     * Example: with times "04:00" and "15:00" and now at 02:00, no slot today has passed, so the
     * day moves back one and the key uses that earlier date with "15:00".
     */
    fun latestSlot(now: Long): Due {
        val d = day(now)
        val fire = d.slots().lastOrNull { it.at <= now }
            ?: run {
                d.add(Calendar.DATE, -1)
                d.slots().last()
            }
        return Due("${CoreDateTimeFormatter.formatInTimeZone(Date(d.timeInMillis), "yyyy-MM-dd", d.timeZone, Locale.ROOT)} ${fire.time}", fire.at)
    }

    fun nextTime(now: Long): Long {
        val d = day(now)
        d.slots().firstOrNull { it.at > now }?.let { return it.at }
        d.add(Calendar.DATE, 1)
        return d.slots().first().at
    }
}

/**
 * Null when no reset times are configured, so a schedule never holds an empty set.
 */
fun DiningQueueRules.resetSchedule() = resetTimes.takeIf { it.isNotEmpty() }?.let { DiningQueueResetSchedule(it, timeZone) }
