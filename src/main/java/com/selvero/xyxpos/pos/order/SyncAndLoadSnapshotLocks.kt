package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockRequest
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

private suspend fun syncAndLoadSnapshotLocks(
    inventoryLockOwnerId: String,
    lockRequests: List<GoodsInventoryLockRequest>,
    lockShopToken: ShopDataScopeToken
): List<GoodsInventoryLockRequest> {
    // Syncs the full lock set (held locks missing from the requests are released) and drops any
    // returned conflicts.
    GoodsInventoryManager.syncLocks(
        ownerId = inventoryLockOwnerId,
        requests = lockRequests,
        expectedShopToken = lockShopToken
    )
    // The reloaded owner locks are the only result.
    return GoodsInventoryManager.loadOwnerLocks(
        ownerId = inventoryLockOwnerId,
        expectedShopToken = lockShopToken
    )
}
