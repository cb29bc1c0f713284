/*
 * Result of the conflation policy for one outbox event, cached by SyncOutboxProjectionCache.
 */
package com.selvero.xyxpos.core.data.sync

internal data class SyncOutboxProjection(
    val group: String,
    val states: Map<String, Pair<Long, String>>,
    val facts: Set<String> = emptySet(),
    val notification: Boolean = false,
    val commitOrder: Long = 0,
)
