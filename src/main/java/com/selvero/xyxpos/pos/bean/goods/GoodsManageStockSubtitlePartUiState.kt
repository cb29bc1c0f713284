/*
 * One piece of a stock row's subtitle, held as literal text plus an optional resource id and
 * arguments.
 */
package com.selvero.xyxpos.pos.bean.goods

import androidx.annotation.StringRes

data class GoodsManageStockSubtitlePartUiState(
    val text: String,
    val arguments: List<String> = emptyList(),
    @StringRes val textResId: Int? = null
)
