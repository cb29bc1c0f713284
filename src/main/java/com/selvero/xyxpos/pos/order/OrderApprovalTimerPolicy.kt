/*
 * Formats the time elapsed since an order was created as a plus-prefixed timer, or returns null
 * when no creation time is known.
 */
package com.selvero.xyxpos.pos.order

internal object OrderApprovalTimerPolicy {
    private const val MILLIS_PER_SECOND = 1_000L

    fun resolve(
        createdAtMillis: Long?,
        nowMillis: Long,
    ): String? = createdAtMillis?.let { createdAt ->
        val totalSeconds = (if (nowMillis > createdAt) nowMillis - createdAt else 0L) / MILLIS_PER_SECOND
        "+${totalSeconds.formatDuration()}"
    }

    /**
     * A current time before creation counts as 0. For example, 3725 seconds gives 01:02:05, while
     * 125 seconds gives 02:05 with no hours field.
     */
    private fun Long.formatDuration(): String {
        val seconds = coerceAtLeast(0L)
        val hours = seconds / 3600L
        val minutes = (seconds % 3600L) / 60L
        val remainingSeconds = seconds % 60L
        return if (hours > 0L) {
            "${hours.toString().padStart(2, '0')}:${minutes.toString().padStart(2, '0')}:${remainingSeconds.toString().padStart(2, '0')}"
        } else {
            "${minutes.toString().padStart(2, '0')}:${remainingSeconds.toString().padStart(2, '0')}"
        }
    }
}
