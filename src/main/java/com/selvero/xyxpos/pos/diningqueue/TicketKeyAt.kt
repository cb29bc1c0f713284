/*
 * Returns the key computed for the DiningQueueTicket at an index; out-of-range indices throw.
 */
package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket

internal class TicketKeyAt(
    private val key: (DiningQueueTicket) -> Any,
    private val items: List<DiningQueueTicket>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
