/*
 * Tracks playback progress across repeated polls of hasStalled. It remembers when the position and
 * the frame timestamp last changed, and reports a stall when either has stayed the same for the
 * timeout. reset clears the last values, so the next poll counts as a change for both.
 */
package com.selvero.xyxpos.core.media

/**
 * Detects a playback session that produced no observable progress for too long.
 */
internal class CoreVideoPlaybackWatchdog(
    private val stallTimeoutMillis: Long = 30_000L,
) {
    private var lastPositionMillis: Long? = null
    private var lastFrameTimestampNanos: Long? = null
    private var positionChangedAtMillis: Long = 0L
    private var frameChangedAtMillis: Long = 0L

    fun reset() {
        lastPositionMillis = null
        lastFrameTimestampNanos = null
    }

    fun hasStalled(
        nowMillis: Long,
        positionMillis: Long,
        frameTimestampNanos: Long?,
    ): Boolean {
        if (lastPositionMillis != positionMillis) {
            lastPositionMillis = positionMillis
            positionChangedAtMillis = nowMillis
        }
        // Mapping null to the sentinel makes a run of nulls count as unchanged, while the first
        // null after a real frame counts as a change.
        val frameToken = frameTimestampNanos ?: MISSING_FRAME
        if (lastFrameTimestampNanos != frameToken) {
            lastFrameTimestampNanos = frameToken
            frameChangedAtMillis = nowMillis
        }
        // Example: with a 30000 timeout and the position unchanged since 10000, a poll at 40000
        // reports a stall even if frames keep advancing.
        return nowMillis - positionChangedAtMillis >= stallTimeoutMillis ||
            nowMillis - frameChangedAtMillis >= stallTimeoutMillis
    }

    private companion object {
        const val MISSING_FRAME = Long.MIN_VALUE
    }
}
