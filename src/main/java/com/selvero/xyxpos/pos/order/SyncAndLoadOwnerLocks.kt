/*
 * Brings an owner's inventory locks in line with a requested set, then reads back what that owner
 * holds, returning both the reported conflicts and the held locks.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockConflict
import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockRequest
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

private suspend fun syncAndLoadOwnerLocks(
    inventoryLockOwnerId: String,
    lockRequests: List<GoodsInventoryLockRequest>,
    lockShopToken: ShopDataScopeToken
): Pair<List<GoodsInventoryLockConflict>, List<GoodsInventoryLockRequest>> {
    // The conflicts from the sync are kept and returned to the caller.
    val conflicts = GoodsInventoryManager.syncLocks(
        ownerId = inventoryLockOwnerId,
        requests = lockRequests,
        expectedShopToken = lockShopToken
    )
    // This read happens after the sync, so it shows the locks as they stand once the sync has run.
    val effectiveLocks = GoodsInventoryManager.loadOwnerLocks(
        ownerId = inventoryLockOwnerId,
        expectedShopToken = lockShopToken
    )
    // Conflicts come first in the pair and held locks second.
    return conflicts to effectiveLocks
}
