/*
 * Gives every waterfall grid card the same content type string, so cards can reuse each other's
 * compositions.
 */
package com.selvero.xyxpos.pos.goods

import com.selvero.xyxpos.pos.bean.goods.GoodsManageCardUiState

private class GoodsManageWaterfallGridContentType(
    private val items: List<GoodsManageCardUiState>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return "goods_manage_card"
    }
}
