/*
 * Keeps one playlist tagged with the shop it was stored for, so readers only see items written
 * while that shop is current.
 */
package com.selvero.xyxpos.ad.ui

import com.selvero.xyxpos.ad.bean.AdDisplayItemUiState
import com.selvero.xyxpos.core.data.shop.ShopDataScope

/** 按店铺保存的播放列表内存缓存。 */
object AdRuntimePlaylistCache {
    private data class ScopedPlaylist(val shopId: Long, val items: List<AdDisplayItemUiState>)

    @Volatile private var cachedPlaylist: ScopedPlaylist? = null

    /**
     * Returns null when no shop is current or the cached list was stored for a different shop.
     */
    fun peek(): List<AdDisplayItemUiState>? =
        ShopDataScope.currentShopIdOrNull()?.let { currentShopId ->
            cachedPlaylist?.takeIf { it.shopId == currentShopId }?.items
        }

    fun update(
        items: List<AdDisplayItemUiState>,
        expectedShopId: Long = ShopDataScope.requireCurrentShopId()
    ) {
        ShopDataScope.requireUnchanged(expectedShopId)
        // Stores a copy, so later changes to the caller's list do not alter the cache.
        cachedPlaylist = ScopedPlaylist(expectedShopId, items.toList())
    }
}
