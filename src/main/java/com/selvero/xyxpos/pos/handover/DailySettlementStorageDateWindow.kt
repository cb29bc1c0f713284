/*
 * Holds a date range as two strings, start included, end excluded.
 */
package com.selvero.xyxpos.pos.handover

data class DailySettlementStorageDateWindow(
    val startDate: String,
    val endDateExclusive: String
)
