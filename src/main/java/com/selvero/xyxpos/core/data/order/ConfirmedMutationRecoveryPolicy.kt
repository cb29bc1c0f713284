/*
 * Two pure predicates over pending mutations; invalid arguments fail require with
 * IllegalArgumentException.
 */
package com.selvero.xyxpos.core.data.order

fun pendingMutationBlocksOrderReport(
    relatedOrderIds: Set<Long>,
    pendingOrderIds: Set<Long>
): Boolean {
    require(relatedOrderIds.isNotEmpty() && relatedOrderIds.all { it > 0L })
    // True when any pending ID is among the related IDs, e.g. related {5, 7} and pending {7} gives
    // true.
    return pendingOrderIds.any(relatedOrderIds::contains)
}

fun pendingMutationNeedsBackend(
    dependenciesConfirmed: Boolean,
    completedRequests: Int,
    requestCount: Int
): Boolean {
    require(requestCount >= 0)
    require(completedRequests in 0..requestCount)
    // Zero requests never need the backend. Otherwise unconfirmed dependencies or unfinished
    // requests do: 2 of 3 completed gives true, while 3 of 3 with dependencies confirmed gives
    // false.
    return requestCount > 0 && (!dependenciesConfirmed || completedRequests < requestCount)
}
