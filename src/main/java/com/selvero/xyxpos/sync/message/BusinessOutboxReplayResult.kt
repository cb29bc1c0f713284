/*
 * Tallies one outbox replay: dispatched, acknowledged, and whether pages remain.
 */
package com.selvero.xyxpos.sync.message

internal data class BusinessOutboxReplayResult(
    val dispatchedCount: Int = 0,
    val acknowledgedCount: Int = 0,
    val hasMorePages: Boolean = false,
)
