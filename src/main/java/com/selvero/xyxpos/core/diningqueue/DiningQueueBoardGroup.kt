/*
 * Names a group of queue numbers with two nullable people limits.
 */
package com.selvero.xyxpos.core.diningqueue

data class DiningQueueBoardGroup(
    val name: String,
    val minPeople: Int?,
    val maxPeople: Int?,
    val numbers: List<String>,
)
