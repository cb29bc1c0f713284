/*
 * Describes one called party: number, group name, guests, optional desk.
 */
package com.selvero.xyxpos.core.diningqueue

data class DiningQueueBoardParty(
    val number: String,
    val group: String,
    val guests: Int,
    val desk: String?,
)
