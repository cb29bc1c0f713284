/*
 * A business date with its half-open millisecond range, start inclusive, end exclusive.
 */
package com.selvero.xyxpos.core.data.businesstime

data class ShopBusinessDayWindow(
    val businessDate: String,
    val startAtMillis: Long,
    val endAtMillisExclusive: Long
)
