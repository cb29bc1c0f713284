/*
 * Forwards a local business cache refresh for the given database to ShopScopedDataManager, with
 * refreshOrders passed through unchanged.
 */
package com.selvero.xyxpos.core.cache

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopScopedDataManager

internal suspend fun CoreCacheWarmupCoordinator.refreshLocalBusinessSnapshot(
    database: CoreRoomDatabase,
    refreshOrders: Boolean
) {

    ShopScopedDataManager.refreshLocalBusinessCaches(database, refreshOrders = refreshOrders)
}
