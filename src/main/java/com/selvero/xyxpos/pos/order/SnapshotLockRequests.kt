/*
 * Turns pending goods and package items into inventory lock requests. The repository does the
 * conversion, and the call runs inside ShopDataScope.withUnchanged with the given shop scope
 * token.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockRequest
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

private suspend fun kotlinx.coroutines.CoroutineScope.buildSnapshotLockRequests(
    lockShopToken: ShopDataScopeToken,
    inventoryLockRepository: LocalTableOrderRepository,
    pendingItems: List<OrderGoodsItemEntity>,
    pendingPackageItems: List<OrderPackageItemEntity>
): List<GoodsInventoryLockRequest> =
    ShopDataScope.withUnchanged(lockShopToken) {
        // Both item lists go in together, so one request list covers goods and packages alike.
        inventoryLockRepository.buildInventoryLockRequests(
            goodsItems = pendingItems,
            packageItems = pendingPackageItems
        )
    }
