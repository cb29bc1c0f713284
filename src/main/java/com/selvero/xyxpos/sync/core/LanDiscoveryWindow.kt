/*
 * Tracks one discovery time window: a deadline of start plus timeout (at least 1 ms), a single
 * extra probe due halfway through, and a deadline cut after a host confirms itself, so
 * receiveTimeout, shouldProbeAgain and remaining all read the same state.
 */
package com.selvero.xyxpos.sync.core

internal class LanDiscoveryWindow(
    startMillis: Long,
    timeoutMillis: Long,
) {
    private var deadline = startMillis + timeoutMillis.coerceAtLeast(1L)
    private val nextProbe = startMillis + (timeoutMillis / 2).coerceAtLeast(1L)
    private var probedAgain = false

    fun confirmedMaster(nowMillis: Long, isHost: Boolean?) {
        // 仅当对端确认自己是主机时，才把截止时间缩短到 200ms 之内。
        if (isHost != true) return
        // Marking the probe as done here means no extra probe follows a confirmation, and the
        // probe time stops bounding receiveTimeout.
        probedAgain = true
        deadline = minOf(deadline, nowMillis + 200)
    }

    fun remaining(nowMillis: Long): Long =
        (deadline - nowMillis).coerceAtLeast(0L)

    fun receiveTimeout(nowMillis: Long): Int {
        val untilProbe = if (probedAgain) Long.MAX_VALUE
        else (nextProbe - nowMillis).coerceAtLeast(1L)
        // Example: start 0, timeout 1000 gives a probe at 500, so at now 100 the wait is min(900,
        // 400, 250) = 250.
        return minOf(remaining(nowMillis), untilProbe, 250L).coerceAtLeast(1L).toInt()
    }

    fun shouldProbeAgain(nowMillis: Long): Boolean {
        if (probedAgain || nowMillis < nextProbe || remaining(nowMillis) == 0L) return false
        probedAgain = true
        return true
    }
}
