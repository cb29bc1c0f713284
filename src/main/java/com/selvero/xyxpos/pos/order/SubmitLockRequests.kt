/*
 * Converts pending goods and package items into inventory lock requests. The repository does the
 * conversion, and the call runs inside ShopDataScope.withUnchanged keyed by the supplied shop
 * scope token.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockRequest
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

private suspend fun kotlinx.coroutines.CoroutineScope.buildSubmitLockRequests(
    lockShopToken: ShopDataScopeToken,
    inventoryLockRepository: LocalTableOrderRepository,
    pendingItems: List<OrderGoodsItemEntity>,
    pendingPackageItems: List<OrderPackageItemEntity>
): List<GoodsInventoryLockRequest> =
    ShopDataScope.withUnchanged(lockShopToken) {
        // Goods and package items are passed together, producing one combined request list.
        inventoryLockRepository.buildInventoryLockRequests(
            goodsItems = pendingItems,
            packageItems = pendingPackageItems
        )
    }
