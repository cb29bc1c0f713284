package com.selvero.xyxpos.core.media

/**
 * Deadline guard for a video start: a long deadline until the player is
 * prepared, then a short one for the first frame. Paused time is not counted.
 */
internal class CoreVideoStartupTimeout(
    nowMillis: Long,
) {
    var prepared = false
        private set
    private var pausedAtMillis: Long? = null
    private var deadlineMillis = nowMillis + PREPARE_TIMEOUT_MILLIS

    fun onPrepared(nowMillis: Long) {
        if (prepared) return
        prepared = true
        // If prepared while paused, the window starts at the pause. The later resume shift then
        // makes it begin at resume time.
        val firstFrameStart = pausedAtMillis ?: nowMillis
        deadlineMillis = firstFrameStart + FIRST_FRAME_TIMEOUT_MILLIS
    }

    fun pause(nowMillis: Long) {
        // Only the first pause counts, so repeated pauses do not lose paused time.
        if (pausedAtMillis == null) pausedAtMillis = nowMillis
    }

    fun resume(nowMillis: Long) {
        pausedAtMillis?.let { pauseStarted ->
            deadlineMillis += (nowMillis - pauseStarted).coerceAtLeast(0L)
            pausedAtMillis = null
        }
    }

    /**
     * A paused start never times out.
     */
    fun hasTimedOut(nowMillis: Long): Boolean = pausedAtMillis == null && nowMillis >= deadlineMillis

    private companion object {
        const val PREPARE_TIMEOUT_MILLIS = 120_000L

        /** Time allowed after preparation for the first frame. */
        const val FIRST_FRAME_TIMEOUT_MILLIS = 8_000L
    }
}
