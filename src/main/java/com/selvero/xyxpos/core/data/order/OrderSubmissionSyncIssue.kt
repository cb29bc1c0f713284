/*
 * Enumerates order submission sync failures: desk status queueing or KDS dispatch.
 */
package com.selvero.xyxpos.core.data.order

enum class OrderSubmissionSyncIssue {
    DESK_STATUS_QUEUE_FAILED,
    KDS_DISPATCH_FAILED
}
