package com.selvero.xyxpos.pos.diningqueue

/**
 * Take-number form: guest count and phone as typed, whether to print the ticket, and a revision
 * that is bumped each time the form is reset after issuing.
 */
data class DiningQueueInput(
    val guests: String = "",
    val phone: String = "",
    val print: Boolean = true,
    val formRevision: Int = 0,
)
