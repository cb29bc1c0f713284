/*
 * Pairs one filter status with its order count and whether it is selected.
 */
package com.selvero.xyxpos.pos.bean.orderlist

data class StoreOrderStatusFilterUiState(
    val status: StoreOrderStatus,
    val count: Int,
    val selected: Boolean
)
