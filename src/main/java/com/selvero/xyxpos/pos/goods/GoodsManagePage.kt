/*
 * Groups one goods-management page's data: a count and a show-counts flag, filter chips, stock
 * rows, and cards each paired with a Long.
 */
package com.selvero.xyxpos.pos.goods

import com.selvero.xyxpos.pos.bean.goods.GoodsManageCardUiState
import com.selvero.xyxpos.pos.bean.goods.GoodsManageFilterChipUiState
import com.selvero.xyxpos.pos.bean.goods.GoodsManageStockRowUiState

data class GoodsManagePage(
    val countValue: Int,
    val showCounts: Boolean,
    val chips: List<GoodsManageFilterChipUiState>,
    val rows: List<GoodsManageStockRowUiState>,
    val cards: List<Pair<Long, GoodsManageCardUiState>>
)
