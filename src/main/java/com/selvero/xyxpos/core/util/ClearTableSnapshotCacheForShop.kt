/*
 * Marks the table snapshot cache stale only if it belongs to the token's shop, then refreshes it
 * either way.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

private suspend fun clearTableSnapshotCacheForShop(token: ShopDataScopeToken) {
    synchronized(OrderUtil.cacheLock) {
        if (OrderUtil.cachedShopId == token.shopId) {
            OrderUtil.tableSnapshotCacheInitialized = false
        }
    }
    OrderUtil.refreshSnapshotCache()
}
