/*
 * Two outcomes for a failed recovery: retry later, or manual review.
 */
package com.selvero.xyxpos.sync.order

internal enum class OrderSyncOutboxRecoveryDisposition {
    RETRY_WITH_BACKOFF,
    NEEDS_REVIEW,
}
