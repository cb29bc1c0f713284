/*
 * Three time fields an order list can be filtered by, each with its label string resource.
 */
package com.selvero.xyxpos.pos.bean.orderlist

import com.selvero.xyxpos.pos.R

enum class StoreOrderTimeType(
    val labelResId: Int
) {
    BUSINESS_DATE(R.string.pos_ui_business_date_2),
    ORDER_TIME(R.string.pos_ui_order_time_filter),
    SETTLEMENT_TIME(R.string.pos_ui_settlement_time_filter)
}
