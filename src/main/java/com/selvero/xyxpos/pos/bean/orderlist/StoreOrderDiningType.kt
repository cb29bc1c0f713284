/*
 * Lists the two dining types, each tied to a string resource for its label.
 */
package com.selvero.xyxpos.pos.bean.orderlist

import androidx.annotation.StringRes
import com.selvero.xyxpos.core.R

enum class StoreOrderDiningType(
    @StringRes val labelResId: Int
) {
    DINE_IN(R.string.core_common_dine_in),
    TAKEAWAY(R.string.core_common_takeaway),
}
