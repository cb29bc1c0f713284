/*
 * Two panel tabs, each holding the string resource used as its label.
 */
package com.selvero.xyxpos.pos.order

import androidx.annotation.StringRes
import com.selvero.xyxpos.pos.R

/** 订单菜品面板的选项卡。 */
enum class OrderDishPanelTab(@StringRes val labelResId: Int) {
    NEW_ADDED(R.string.pos_new_items),
    ORDERED(R.string.pos_ordered)
}
