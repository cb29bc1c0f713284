/*
 * Holds no state and passes each paid-info row's index and row state to storeOrderPaidInfoItemKey
 * to get its key.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderInfoRowUiState

private object StoreOrderPaidInfoItemKey : (Int, StoreOrderInfoRowUiState) -> String {
    override fun invoke(index: Int, item: StoreOrderInfoRowUiState): String =
        storeOrderPaidInfoItemKey(index, item)
}
