/*
 * Holds the time budgets, in milliseconds, for interactive sync operations and computes how much
 * of the order-mutation budget remains.
 */
package com.selvero.xyxpos.sync.core

object InteractiveSyncLatencyBudget {
    const val ORDER_SEND_LOCK_TIMEOUT_MILLIS = 10L

    const val ORDER_MUTATION_TOTAL_TIMEOUT_MILLIS = 15_000L

    const val PAYMENT_TOTAL_TIMEOUT_MILLIS = 15_000L
    const val LAN_CONNECT_TIMEOUT_MILLIS = 3_000
    const val LAN_BACKGROUND_CONNECT_TIMEOUT_MILLIS = 3_000
    const val LAN_CONTROL_READ_TIMEOUT_MILLIS = 3_000
    const val LAN_INTERACTIVE_SEND_TIMEOUT_MILLIS = 3_000L

    /** 返回点餐变更总预算剩余的毫秒数，不小于 0。 */
    fun remainingOrderMutationMillis(startedAtNanos: Long, nowNanos: Long = System.nanoTime()): Long {
        // Integer division truncates to whole milliseconds, and a clock reading earlier than the
        // start counts as zero elapsed. For example, a start 4.5 s ago leaves 15000 − 4500 =
        // 10500.
        val elapsedMillis = ((nowNanos - startedAtNanos).coerceAtLeast(0L)) / 1_000_000L
        return (ORDER_MUTATION_TOTAL_TIMEOUT_MILLIS - elapsedMillis).coerceAtLeast(0L)
    }
}
