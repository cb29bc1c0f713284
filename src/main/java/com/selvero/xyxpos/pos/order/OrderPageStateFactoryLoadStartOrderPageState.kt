/*
 * Waits for the database, makes sure the goods and inventory caches are ready, and then captures a
 * read source. It returns that source paired with the current goods cache snapshot for building
 * the start-order page.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInfoCacheSnapshot
import com.selvero.xyxpos.core.data.goods.GoodsInfoManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import kotlin.Pair

suspend fun OrderPageStateFactory.prepareStartOrderCacheAndSource(
    database: CoreRoomDatabase,
    shopScopeToken: ShopDataScopeToken,
): Pair<GoodsInfoCacheSnapshot, StartOrderPageReadSource> {
    // Cache loading must not begin before the database has finished initializing.
    CoreDatabaseManager.awaitInitialized()
    if (!GoodsInfoManager.isCacheReady()) {
        GoodsInfoManager.ensureCacheReady()
    }
    if (!GoodsInventoryManager.isCacheReady()) {
        // The inventory refresh is scoped to the shop token.
        GoodsInventoryManager.refreshCache(database, shopScopeToken)
    }
    // Captured only after every readiness step above has completed.
    val source = StartOrderPageReadSource.capture()
    return GoodsInfoManager.cacheSnapshot to source
}
