/*
 * Signals a rejected order submission snapshot, carrying the issue, affected item and optional
 * maximum count.
 */
package com.selvero.xyxpos.core.data.order

class OrderSubmissionSnapshotException(
    val issue: OrderSubmissionSnapshotIssue,
    val itemId: Long?,
    val itemName: String,
    message: String,
    cause: Throwable? = null,
    val maximumCount: Int? = null
) : IllegalArgumentException(message, cause)
