/*
 * Decides whether a master user sees the business data reset action, and counts taps on the online
 * status to unlock it on non-test builds. Test builds show it at once. Otherwise five taps, each
 * within 1000 ms of the one before, return true once and clear the counter. A tap that is not
 * accepted also clears progress. The caller keeps the releaseUnlocked flag itself.
 */
package com.selvero.xyxpos.setting

internal class BusinessDataResetAccessController(
    private val testBuild: Boolean,
) {
    private var consecutiveTapCount: Int = 0
    private var lastTapElapsedMillis: Long = 0L

    fun shouldShowResetAction(
        isMaster: Boolean,
        releaseUnlocked: Boolean,
    ): Boolean = isMaster && (testBuild || releaseUnlocked)

    fun shouldAcceptUnlockTap(
        isMaster: Boolean,
        releaseUnlocked: Boolean,
    ): Boolean = isMaster && !testBuild && !releaseUnlocked

    fun onOnlineStatusTapped(
        isMaster: Boolean,
        releaseUnlocked: Boolean,
        elapsedRealtimeMillis: Long,
    ): Boolean {
        if (!shouldAcceptUnlockTap(isMaster = isMaster, releaseUnlocked = releaseUnlocked)) {
            resetTapProgress()
            return false
        }

        val elapsedSinceLastTap = elapsedRealtimeMillis - lastTapElapsedMillis
        // A negative gap or a gap over 1000 ms restarts the count at 1. For example, taps at 0,
        // 400, 900, 1800 and 2700 ms reach five.
        consecutiveTapCount = if (
            consecutiveTapCount <= 0 ||
            elapsedSinceLastTap !in 0..CONSECUTIVE_TAP_INTERVAL_MILLIS
        ) {
            1
        } else {
            consecutiveTapCount + 1
        }
        lastTapElapsedMillis = elapsedRealtimeMillis

        if (consecutiveTapCount >= REQUIRED_TAP_COUNT) {
            resetTapProgress()
            return true
        }
        return false
    }

    private fun resetTapProgress() {
        consecutiveTapCount = 0
        lastTapElapsedMillis = 0L
    }

    private companion object {
        const val REQUIRED_TAP_COUNT = 5
        const val CONSECUTIVE_TAP_INTERVAL_MILLIS = 1_000L
    }
}
