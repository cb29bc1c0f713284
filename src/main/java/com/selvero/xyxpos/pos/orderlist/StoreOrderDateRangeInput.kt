/*
 * Date and time strings for the start and end bounds.
 */
package com.selvero.xyxpos.pos.orderlist

internal data class StoreOrderDateRangeInput(
    val startDate: String,
    val startTime: String,
    val endDate: String,
    val endTime: String,
)
