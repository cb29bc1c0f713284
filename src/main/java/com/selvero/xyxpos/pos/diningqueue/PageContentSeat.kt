/*
 * Passes a ticket, a desk and the assign flag, in that order and unchanged, to the activity's seat
 * method.
 */
package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket

private class PageContentSeat(private val activity: DiningQueueActivity) :
    (DiningQueueTicket, DiningQueueDesk, Boolean) -> Unit {
    override fun invoke(ticket: DiningQueueTicket, desk: DiningQueueDesk, assign: Boolean) =
        activity.seat(ticket, desk, assign)
}
