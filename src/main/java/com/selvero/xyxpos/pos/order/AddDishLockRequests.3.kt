package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockRequest
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Runs inside ShopDataScope.withUnchanged with the submit token. This is the same wrapper the
 * cleanup paths use when they clear this submission's locks.
 */
internal fun buildAddDishLockRequests(
    submitScopeToken: ShopDataScopeToken,
    inventoryLockRepository: LocalTableOrderRepository,
    submitItems: List<OrderGoodsItemEntity>,
    submitPackageItems: List<OrderPackageItemEntity>
): List<GoodsInventoryLockRequest> {
    return ShopDataScope.withUnchanged(submitScopeToken) {
        inventoryLockRepository.buildInventoryLockRequests(submitItems, submitPackageItems)
    }
}
