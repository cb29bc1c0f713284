/*
 * Supplies the practice grid's content type: null for every index, which must still lie within
 * items.
 */
package com.selvero.xyxpos.pos.goods

import com.selvero.xyxpos.pos.bean.goods.GoodsManageCardUiState

private class GoodsManagePracticeGridContentType(
    private val items: List<GoodsManageCardUiState>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
