/*
 * Loads the table snapshot and caches it as initialized for the requesting shop.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.LocalTableOrderSnapshot
import com.selvero.xyxpos.core.data.shop.ShopDataScope

internal suspend fun loadTableSnapshotForShop(requestShopId: Long): LocalTableOrderSnapshot {
    val snapshot = OrderUtil.repository.loadTableSnapshot()
    // Checked after the suspending load, so a shop switch during the load keeps this snapshot out
    // of the cache.
    ShopDataScope.requireUnchanged(requestShopId)
    synchronized(OrderUtil.cacheLock) {
        OrderUtil.prepareCacheForShopLocked(requestShopId)
        OrderUtil.cachedSnapshot = snapshot
        OrderUtil.tableSnapshotCacheInitialized = true
    }
    return snapshot
}
