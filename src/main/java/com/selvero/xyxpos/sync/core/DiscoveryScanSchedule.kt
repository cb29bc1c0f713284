package com.selvero.xyxpos.sync.core

class DiscoveryScanSchedule {
    private var lastAttemptMillis: Long? = null

    fun tryStart(nowMillis: Long, manual: Boolean): Boolean {
        val last = lastAttemptMillis
        // Automatic scans within 15 s are refused; manual scans or a backwards clock always start.
        if (!manual && last != null && nowMillis - last in 0 until 15_000L) return false
        lastAttemptMillis = nowMillis
        return true
    }

    /**
     * A new or altered peer announcement lifts the 15 s throttle, so the next automatic scan may
     * start at once; an identical re-announcement leaves the schedule as it was.
     */
    fun notePeerChanged(changed: Boolean, nowElapsedMillis: Long) {
        if (!changed) return
        val last = lastAttemptMillis ?: return
        if (nowElapsedMillis >= last) lastAttemptMillis = null
    }

    fun reset() { lastAttemptMillis = null }
}
