/*
 * Pairs a shop binding with that shop's receipt info, handing the info out only for a matching
 * shop and generation.
 */
package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal data class DiningQueueTerminalShopSnapshot(
    val binding: ShopDataScopeToken,
    val shopInfo: DiningQueueReceiptShopInfo
) {
    init {
        // Throws IllegalArgumentException for a non-positive shop id or info from another shop.
        require(binding.shopId > 0L && shopInfo.shopId == binding.shopId)
    }

    fun forBinding(
        shopId: Long?,
        generation: Long
    ): DiningQueueReceiptShopInfo? =
        shopInfo.takeIf {
            // A null shopId, another shop, or a stale generation each yield null.
            shopId != null &&
                binding.shopId == shopId &&
                binding.generation == generation
        }
}
