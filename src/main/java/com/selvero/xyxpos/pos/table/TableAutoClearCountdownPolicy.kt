/*
 * Turns an auto-clear execution timestamp into the countdown text and expired flag shown on a
 * table card. resolve works out the remaining time against the caller's clock and rounds up to
 * whole seconds. formatDuration prints that as mm:ss, or as hh:mm:ss when an hour or more remains.
 */
package com.selvero.xyxpos.pos.table

/**
 * 负责把“自动结束时间戳”转成餐桌卡前端的倒计时文案。
 */
object TableAutoClearCountdownPolicy {

    internal fun resolve(
        executeAtMillis: Long?,
        currentTimeMillis: Long
    ): TableAutoClearCountdownUiState? {
        // A null, zero or negative timestamp means there is no countdown, so the result is null.
        val targetMillis = executeAtMillis?.takeIf { it > 0L } ?: return null
        val remainingMillis = targetMillis - currentTimeMillis
        val isOverdue = remainingMillis <= 0L
        val remainingSeconds = if (isOverdue) {
            0L
        } else {
            (remainingMillis + MILLIS_PER_SECOND - 1) / MILLIS_PER_SECOND
        }
        return TableAutoClearCountdownUiState(
            displayText = formatDuration(remainingSeconds),
            expired = isOverdue
        )
    }

    private fun formatDuration(totalSeconds: Long): String {
        val safeSeconds = totalSeconds.coerceAtLeast(0L)
        val hours = safeSeconds / 3600
        val minutes = (safeSeconds % 3600) / 60
        val seconds = safeSeconds % 60
        // The hours part appears only when at least one hour remains: 3,725 s gives 01:02:05 and
        // 125 s gives 02:05. padStart only pads, so 100 or more hours print in full.
        return if (hours > 0) {
            "${hours.toString().padStart(2, '0')}:${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}"
        } else {
            "${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}"
        }
    }

    private const val MILLIS_PER_SECOND = 1_000L
}
