/*
 * Declares a suspending call that applies inventory set requests under a shop scope token and
 * returns an Int.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

interface InventoryConfigurationCoordinator {
    suspend fun configure(
        requests: List<GoodsInventorySetRequest>,
        clearOnly: Boolean,
        token: ShopDataScopeToken,
    ): Int
}
