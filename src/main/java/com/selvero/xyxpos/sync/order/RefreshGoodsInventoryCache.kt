/*
 * Refreshes the goods inventory cache by handing the stored database and shop scope token to
 * GoodsInventoryManager.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal class RefreshGoodsInventoryCache(
    private val database: CoreRoomDatabase,
    private val importShopToken: ShopDataScopeToken
) {
    suspend operator fun invoke() {
        // Passes the same database and token on every invocation.
        GoodsInventoryManager.refreshCache(database, importShopToken)
    }
}
