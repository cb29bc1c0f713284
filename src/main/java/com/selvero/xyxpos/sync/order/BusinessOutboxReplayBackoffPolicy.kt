/*
 * Picks the outbox replay wait from peer availability, remaining pages and whether the last pass
 * made progress.
 */
package com.selvero.xyxpos.sync.order

/** 业务发件箱重放的等待间隔策略。 */
internal object BusinessOutboxReplayBackoffPolicy {
    const val ACTIVE_REPLAY_DELAY_MILLIS: Long = 5_000L
    const val MAX_REPLAY_DELAY_MILLIS: Long = 60_000L
    const val PAGE_CONTINUATION_DELAY_MILLIS: Long = 250L

    /**
     * Branches are checked in order, so missing peers win over pending pages. Without progress the
     * previous delay is clamped, then doubled: 0 becomes 5000, then 10000, and 40000 doubles to
     * 80000, capped at 60000.
     */
    fun nextDelayMillis(
        previousDelayMillis: Long,
        completedMessageCount: Int,
        peersAvailable: Boolean,
        hasMorePages: Boolean = false,
    ): Long = when {
        // 没有可发送的对端时按最长间隔等待。
        !peersAvailable -> MAX_REPLAY_DELAY_MILLIS
        // 仍有未读页时只留出短让步窗口。
        hasMorePages -> PAGE_CONTINUATION_DELAY_MILLIS
        // Any progress resets the wait to the active delay.
        completedMessageCount > 0 -> ACTIVE_REPLAY_DELAY_MILLIS
        else -> {
            // 无进展时加倍退避，直到最长间隔。
            val base = previousDelayMillis.coerceIn(
                ACTIVE_REPLAY_DELAY_MILLIS,
                MAX_REPLAY_DELAY_MILLIS,
            )
            (base * 2).coerceAtMost(MAX_REPLAY_DELAY_MILLIS)
        }
    }
}
