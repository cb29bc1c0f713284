/*
 * Refreshes the goods inventory cache only while it is not ready.
 */
package com.selvero.xyxpos.core.cache

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun refreshGoodsInventoryCache(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
) {
    // If the cache is already ready, nothing happens and the database and token go unused.
    if (!GoodsInventoryManager.isCacheReady()) {
        GoodsInventoryManager.refreshCache(database, token)
    }
}
