/*
 * Lists the two self-order modes, each pairing title and subtitle text with the order type it
 * creates.
 */
package com.selvero.xyxpos.selforder.bean

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.order.OrderType

/**
 * Titles come from the core module's resources, subtitles from the selforder module's.
 */
enum class SelfOrderMode(
    val titleResId: Int,
    val subtitleResId: Int,
    val orderType: OrderType,
) {
    DINE_IN(
        titleResId = R.string.core_common_dine_in,
        subtitleResId = com.selvero.xyxpos.selforder.R.string.self_dine_in_the_store_and_wait_for_your_order_to,
        orderType = OrderType.NO_TABLE_IN,
    ),
    TAKE_OUT(
        titleResId = R.string.core_common_takeaway,
        subtitleResId = com.selvero.xyxpos.selforder.R.string.self_take_away_and_take_it_away_after_submitting_you_can,
        orderType = OrderType.TAKE_OUT,
    ),
}
