package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderRowUiState

/**
 * Adapts storeOrderPaidInfoItemKey to the (index, item) lazy-list key shape.
 */
private object StoreOrderPaidInfoItemKey : (Int, StoreOrderRowUiState) -> String {
    override fun invoke(index: Int, item: StoreOrderRowUiState): String =
        storeOrderPaidInfoItemKey(index, item)
}
