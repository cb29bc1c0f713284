/*
 * Turns a per-card key function into an index-to-key function by looking up the card at that index
 * in items.
 */
package com.selvero.xyxpos.pos.goods

import com.selvero.xyxpos.pos.bean.goods.GoodsManageCardUiState

private class GoodsManagePracticeGridItemKey(
    private val key: (GoodsManageCardUiState) -> Any?,
    private val items: List<GoodsManageCardUiState>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
