/*
 * Describes one split-order tab: its order, position, selection and settled state.
 */
package com.selvero.xyxpos.pos.bean.order

data class OrderSplitTabUiState(
    val orderId: Long,
    val index: Int,
    val selected: Boolean,
    val settled: Boolean = false
)
