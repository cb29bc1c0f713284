/*
 * Counts failures for each shop and record pair and allows more attempts while the count stays
 * below three.
 */
package com.selvero.xyxpos.core.data.sync

class ReportRoundBudget {
    /** 每条报告最多允许三次失败；不可重试的失败直接用尽额度。 */
    private val failures = mutableMapOf<Pair<Long, Long>, Int>()
    @Synchronized fun canAttempt(shopId: Long, recordId: Long): Boolean =
        (failures[shopId to recordId] ?: 0) < 3
    @Synchronized fun failureCount(shopId: Long, recordId: Long): Int =
        failures[shopId to recordId] ?: 0
    @Synchronized fun failed(shopId: Long, recordId: Long, retryable: Boolean): Boolean {
        val key = shopId to recordId
        // Example: two retryable failures give a count of 2 and return true, and a third gives 3
        // and returns false. A single non-retryable failure returns false at once.
        val next = if (retryable) (failures[key] ?: 0) + 1 else 3
        failures[key] = next
        return canAttempt(shopId, recordId)
    }
    @Synchronized fun reset(shopId: Long, recordId: Long) { failures.remove(shopId to recordId) }
    @Synchronized fun reset() = failures.clear()
}
