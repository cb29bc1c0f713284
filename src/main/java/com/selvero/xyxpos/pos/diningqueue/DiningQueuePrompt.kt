/*
 * Defines a sealed set of prompt values, so a when over them can be exhaustive: two hold one
 * ticket, one an issued result, one a ticket and action, two hold nothing.
 */
package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.diningqueue.DiningQueueIssued
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket

sealed interface DiningQueuePrompt {
    data class Issued(val result: DiningQueueIssued) : DiningQueuePrompt

    data class Details(val ticket: DiningQueueTicket) : DiningQueuePrompt

    data class Seat(val ticket: DiningQueueTicket) : DiningQueuePrompt

    /**
     * The only variant carrying two values, pairing a ticket with an action.
     */
    data class TicketAction(
        val ticket: DiningQueueTicket,
        val action: DiningQueueAction,
    ) : DiningQueuePrompt

    data object Stop : DiningQueuePrompt

    data object Reset : DiningQueuePrompt
}
