/*
 * Immutable queue state; the defaults give a closed queue with no tickets, no recall counts and no
 * screen setting.
 */
package com.selvero.xyxpos.core.diningqueue

data class DiningQueueSnapshot(
    val accepting: Boolean = false,
    val waiting: List<DiningQueueTicket> = emptyList(),
    val history: List<DiningQueueTicket> = emptyList(),
    val nextIssueStartsFromZero: Boolean = false,
    val screenEnabled: Boolean? = null,
    val recallWaitCounts: Map<String, Int> = emptyMap()
)
