/*
 * Pairs each dining choice offered when starting an order with an OrderType and a string resource
 * for its label, and converts an OrderType back into a choice.
 */
package com.selvero.xyxpos.pos.bean.startorder

import androidx.annotation.StringRes
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.order.OrderType

enum class StartOrderDiningType(
    val orderType: OrderType,
    @param:StringRes val labelResId: Int
) {
    DINE_IN(
        orderType = OrderType.NO_TABLE_IN,
        labelResId = R.string.core_common_dine_in
    ),

    TAKE_OUT(
        orderType = OrderType.TAKE_OUT,
        labelResId = R.string.core_common_takeaway
    );

    companion object {
        val DEFAULT_TYPES: List<StartOrderDiningType> = listOf(DINE_IN, TAKE_OUT)

        /**
         * A null input, or any OrderType other than NO_TABLE_IN and TAKE_OUT, gives null instead
         * of a default choice.
         */
        fun fromOrderType(orderType: OrderType?): StartOrderDiningType? {
            return when (orderType) {
                OrderType.NO_TABLE_IN -> DINE_IN
                OrderType.TAKE_OUT -> TAKE_OUT
                else -> null
            }
        }
    }
}
