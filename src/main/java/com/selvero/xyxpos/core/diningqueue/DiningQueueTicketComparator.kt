package com.selvero.xyxpos.core.diningqueue

/** Orders tickets newest first by close time, then call time, then issue time. */
internal class DiningQueueTicketComparator<T>(
    private val callTimes: Map<String, Long>
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val t1 = o1 as DiningQueueTicket
        val t2 = o2 as DiningQueueTicket
        // Close time overrides call time, which overrides issue time; tickets missing from
        // callTimes fall back to issuedAt.
        var time1 = t1.closedAt ?: callTimes[t1.id] ?: t1.issuedAt
        var time2 = t2.closedAt ?: callTimes[t2.id] ?: t2.issuedAt
        // Arguments are reversed so later times sort first.
        return compareValues(time2, time1)
    }
}
