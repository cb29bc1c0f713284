/*
 * Keeps one process-wide terminal shop snapshot in a state flow; publishing replaces it, or clears
 * it when info is null.
 */
package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object DiningQueueTerminalShopStore {
    private val snapshot = MutableStateFlow<DiningQueueTerminalShopSnapshot?>(null)
    val state: StateFlow<DiningQueueTerminalShopSnapshot?> = snapshot.asStateFlow()

    fun publish(
        binding: ShopDataScopeToken,
        shopInfo: DiningQueueReceiptShopInfo?
    ) {
        val nextSnapshot = shopInfo?.let {
            DiningQueueTerminalShopSnapshot(binding = binding, shopInfo = it)
        }
        // The snapshot is built before this call, so mismatched shop info throws before any write
        // inside the published-binding block.
        ShopDataScope.withPublishedBinding(binding) {
            snapshot.value = nextSnapshot
        }
    }
}
