/*
 * Defines the quick date ranges for filtering orders. Each range has a label resource, a day
 * offset back from today, and a flag for whether it covers a single day.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.annotation.StringRes
import com.selvero.xyxpos.pos.R

internal enum class StoreOrderQuickRange(
    @param:StringRes val labelResId: Int,
    val daysBack: Int,
    val singleDay: Boolean,
) {
    TODAY(
        labelResId = R.string.pos_today,
        daysBack = 0,
        singleDay = true,
    ),
    /**
     * YESTERDAY is the only single-day range whose offset is not zero.
     */
    YESTERDAY(
        labelResId = R.string.pos_ui_yesterday,
        daysBack = 1,
        singleDay = true,
    ),
    LAST_7_DAYS(
        labelResId = R.string.pos_ui_last_7_days,
        daysBack = 6,
        singleDay = false,
    ),
    LAST_30_DAYS(
        labelResId = R.string.pos_ui_last_30_days,
        daysBack = 29,
        singleDay = false,
    ),
}
