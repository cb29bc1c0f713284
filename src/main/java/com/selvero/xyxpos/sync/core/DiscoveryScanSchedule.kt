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

    fun reset() { lastAttemptMillis = null }
}
