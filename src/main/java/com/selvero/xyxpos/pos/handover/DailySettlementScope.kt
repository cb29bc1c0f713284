package com.selvero.xyxpos.pos.handover

import java.util.TimeZone

internal data class DailySettlementScope(
    val businessDate: String,
    val startAtMillis: Long,
    val endAtMillisExclusive: Long,
    val timeZone: TimeZone
) {
    fun containsEventTime(rawTime: String?): Boolean {
        val value = parseDailySettlementTimeMillis(rawTime) ?: return false
        // The range is half-open, so a time equal to the end falls outside. Null or unparseable
        // times are outside too.
        return value >= startAtMillis && value < endAtMillisExclusive
    }
}
