/*
 * Pairs an order page UI state with the OrderPageReadSource it was read from.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.pos.bean.order.OrderPageUiState

data class OrderPageCachedSnapshot(
    val uiState: OrderPageUiState,
    val source: OrderPageReadSource
)
