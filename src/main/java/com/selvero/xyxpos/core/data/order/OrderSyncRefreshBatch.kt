/*
 * Records which data areas need a refresh, and adds order ids through immutable copies.
 */
package com.selvero.xyxpos.core.data.order

data class OrderSyncRefreshBatch(
    val orders: Boolean = false,
    val orderIds: Set<Long>? = emptySet(),
    val desks: Boolean = false,
    val handover: Boolean = false,
    val masterData: Boolean = false,
    val settlementConfig: Boolean = false,
    val inventory: Boolean = false,
) {
    /**
     * Always sets orders to true. A null orderId, or orderIds already null, leaves orderIds null,
     * and it stays null on later calls; for example {3} with 5 gives {3, 5}.
     */
    fun withOrder(orderId: Long?): OrderSyncRefreshBatch {
        return copy(
            orders = true,
            orderIds = if (orderId != null && orderIds != null) orderIds + orderId else null,
        )
    }
}
