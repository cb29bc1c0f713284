/*
 * Gives every order-info row the same null content type, after items[index] rejects an
 * out-of-range index.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderInfoRowUiState

private class StoreOrderInfoItemContentType(
    private val items: List<StoreOrderInfoRowUiState>,
) {
    operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
