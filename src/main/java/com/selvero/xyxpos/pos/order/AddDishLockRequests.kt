/*
 * Turns pending goods items and package items into inventory lock requests. It delegates to the
 * repository inside ShopDataScope.withUnchanged for the given token. The private and internal
 * functions have identical bodies.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockRequest
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

private suspend fun buildAddDishLockRequests(
    lockShopToken: ShopDataScopeToken,
    inventoryLockRepository: LocalTableOrderRepository,
    pendingItems: List<OrderGoodsItemEntity>,
    pendingPackageItems: List<OrderPackageItemEntity>,
): List<GoodsInventoryLockRequest> {
    return ShopDataScope.withUnchanged(lockShopToken) {
        inventoryLockRepository.buildInventoryLockRequests(
            pendingItems,
            pendingPackageItems,
        )
    }
}

/**
 * Returns the same list type that renewAddDishInventoryLocks takes as lockRequests. Empty input
 * lists are passed to the repository unchanged.
 */
internal suspend fun addDishLockRequests(
    lockShopToken: ShopDataScopeToken,
    inventoryLockRepository: LocalTableOrderRepository,
    pendingItems: List<OrderGoodsItemEntity>,
    pendingPackageItems: List<OrderPackageItemEntity>,
): List<GoodsInventoryLockRequest> {
    return ShopDataScope.withUnchanged(lockShopToken) {
        inventoryLockRepository.buildInventoryLockRequests(
            pendingItems,
            pendingPackageItems,
        )
    }
}
