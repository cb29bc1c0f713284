/*
 * Holds one board call, whose spoken text defaults to its number.
 */
package com.selvero.xyxpos.core.diningqueue

data class DiningQueueBoardCall(
    val id: String,
    val number: String,
    val announcementText: String = number,
)
