/*
 * Forwards an order id to the detail-state loader and returns its nullable result unchanged.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDetailUiState

private suspend fun LoadStoreOrderDetailState(targetOrderId: Long): StoreOrderDetailUiState? {
    return loadStoreOrderDetailUiState(orderId = targetOrderId)
}
