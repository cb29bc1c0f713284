/*
 * Supplies fixed selections, range labels and wheel value lists for previewing the order date-time
 * picker.
 */
package com.selvero.xyxpos.pos.orderlist

object StoreOrderDateTimePickerPreviewData {
    const val SELECTED_YEAR = 2026
    const val SELECTED_MONTH = 8
    const val SELECTED_DAY = 4
    const val SELECTED_HOUR = 9
    const val SELECTED_MINUTE = 30
    const val BUSINESS_DATE_RANGE = "12/02/2026 - 12/02/2026"
    const val ORDER_TIME_RANGE = "12/02/2026 00:00 - 12/02/2026 23:59"

    val yearValues = (2023..2026).toList()
    /**
     * Month and day lists end at the selected month and day.
     */
    val monthValues = (1..8).toList()
    val dayValues = (1..4).toList()
    val hourValues = (0..23).toList()
    val minuteValues = (0..59).toList()
}
