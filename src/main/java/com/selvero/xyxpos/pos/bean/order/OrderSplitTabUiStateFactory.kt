/*
 * Builds the tab list for a split order from raw order IDs.
 */
package com.selvero.xyxpos.pos.bean.order

object OrderSplitTabUiStateFactory {
    fun create(
        orderIds: List<Long>,
        selectedOrderId: Long?,
        settledOrderIds: Set<Long> = emptySet()
    ): List<OrderSplitTabUiState> {
        // Non-positive and repeated IDs are dropped before numbering, so indexes run from 1
        // without gaps: [0, 7, 7, 9] gives 7 as tab 1 and 9 as tab 2; a null selection selects
        // none.
        return orderIds
            .filter { it > 0L }
            .distinct()
            .mapIndexed { index, orderId ->
                OrderSplitTabUiState(
                    orderId = orderId,
                    index = index + 1,
                    selected = selectedOrderId != null && orderId == selectedOrderId,
                    settled = settledOrderIds.contains(orderId)
                )
            }
    }
}
