/*
 * Hands each DiningQueueTicket this callback receives, unchanged, to the activity's print method.
 */
package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket

private class PageContentPrint(private val activity: DiningQueueActivity) :
    (DiningQueueTicket) -> Unit {
    override fun invoke(ticket: DiningQueueTicket) = activity.print(ticket)
}
