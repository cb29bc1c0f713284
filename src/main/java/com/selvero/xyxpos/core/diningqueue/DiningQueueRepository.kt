package com.selvero.xyxpos.core.diningqueue

import java.util.TimeZone

// Resolves the queue's time zone, falling back to the device default when none is set.
internal fun queueZone(zone: String?): TimeZone {
    // Null or blank ids use the device zone; unknown ids yield GMT.
    val id = zone?.takeIf { it.isNotBlank() }
    return if (id != null) TimeZone.getTimeZone(id) ?: TimeZone.getDefault() else TimeZone.getDefault()
}
