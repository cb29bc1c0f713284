/*
 * Ties each bottom-bar action to its label resource; several actions share a label, so only the
 * type tells them apart.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.R

enum class OrderBottomActionType(
    val labelResId: Int,
) {
    SUBMIT_ORDER(R.string.core_common_send),
    SUBMIT_ORDER_AND_SETTLE(com.selvero.xyxpos.pos.R.string.pos_send_pay),
    ENTER_ADD_DISH(R.string.core_common_add),
    PRINT_PRE_CHECK(R.string.print_pre_check),
    SUBMIT_ADDED_DISH(R.string.core_common_send),
    ENTER_SETTLEMENT(R.string.core_common_checkout),
    SUBMIT_ADDED_DISH_AND_SETTLE(com.selvero.xyxpos.pos.R.string.pos_send_pay),
}
