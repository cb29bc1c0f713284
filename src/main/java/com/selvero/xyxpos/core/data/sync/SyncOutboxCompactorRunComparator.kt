/*
 * Sorts outbox-entity and Long pairs by the Long, largest first, by comparing the second pair
 * before the first.
 */
package com.selvero.xyxpos.core.data.sync

import kotlin.Pair
import kotlin.comparisons.compareValues

private class OutboxRunComparator : Comparator<Pair<SyncOutboxEntity, Long>> {
    override fun compare(
        first: Pair<SyncOutboxEntity, Long>,
        second: Pair<SyncOutboxEntity, Long>,
    ): Int = compareValues(second.second, first.second)
}
