package com.selvero.xyxpos.pos.orderlist

/**
 * Keeps each bound's date and time as separate, unparsed strings.
 */
private data class StoreOrderDateRangeInput(
    val startDate: String,
    val startTime: String,
    val endDate: String,
    val endTime: String,
)
