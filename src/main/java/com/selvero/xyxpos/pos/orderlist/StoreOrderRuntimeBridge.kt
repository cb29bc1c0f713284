/*
 * Process-wide handler for shop switches. It advances the order revision, notifies the runtime
 * data, and then publishes a new scope snapshot with a higher epoch.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object StoreOrderRuntimeBridge {
    private val _shopScopeState = MutableStateFlow(StoreOrderShopScopeSnapshot())
    val shopScopeState: StateFlow<StoreOrderShopScopeSnapshot> = _shopScopeState.asStateFlow()

    /**
     * Synchronized so that concurrent switches cannot read the same epoch and publish the same
     * value twice.
     */
    @Synchronized
    fun onShopChanged(shopId: Long?) {
        OrderSyncBridge.advanceOrderRevision()
        StoreOrderRuntimeData.onShopChanged(shopId)
        // A non-positive shop ID is published as null, and initialized is set to true on every
        // call.
        _shopScopeState.value = StoreOrderShopScopeSnapshot(
            // The epoch wraps back to zero instead of overflowing.
            epoch = if (_shopScopeState.value.epoch == Long.MAX_VALUE) {
                0L
            } else {
                _shopScopeState.value.epoch + 1L
            },
            shopId = shopId?.takeIf { it > 0L },
            initialized = true,
        )
    }
}
