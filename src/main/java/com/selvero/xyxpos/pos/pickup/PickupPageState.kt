/*
 * Immutable pickup screen snapshot: order rows, connection and loading flags, busy order set,
 * clock, timeout, tab and search query.
 */
package com.selvero.xyxpos.pos.pickup

data class PickupPageState(
    val orders: List<PickupOrderUiState> = emptyList(),
    val connected: Boolean = false,
    val loading: Boolean = true,
    val busyOrders: Set<Long> = emptySet(),
    val now: Long = 0L,
    val timeoutMinutes: Int = 60,
    val collected: Boolean = false,
    val query: String = ""
)
