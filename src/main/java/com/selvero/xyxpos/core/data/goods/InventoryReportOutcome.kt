package com.selvero.xyxpos.core.data.goods

/**
 * merge is symmetric and yields CONFIRMED only when both sides are CONFIRMED.
 */
enum class InventoryReportOutcome {
    CONFIRMED,
    RETRY,
    WAITING,
    FAILED,
    ;

    // The combined outcome is the most pressing one: RETRY, then FAILED, then WAITING.
    fun merge(other: InventoryReportOutcome): InventoryReportOutcome =
        when {
            this == RETRY || other == RETRY -> RETRY
            this == FAILED || other == FAILED -> FAILED
            this == WAITING || other == WAITING -> WAITING
            else -> CONFIRMED
        }
}
