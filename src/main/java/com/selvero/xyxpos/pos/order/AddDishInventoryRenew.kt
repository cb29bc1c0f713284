/*
 * Re-syncs one owner's inventory locks to the given requests under the shared mutex, then
 * dispatches a snapshot tagged "add_dish_renew". Once the closed flag is set, it does nothing.
 * Unlike cleanup, its exceptions reach the caller.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockRequest
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun renewAddDishInventoryLocks(
    inventoryLockMutex: Mutex,
    inventoryLockClosed: AtomicBoolean,
    lockShopToken: ShopDataScopeToken,
    inventoryLockOwnerId: String,
    lockRequests: List<GoodsInventoryLockRequest>,
) {
    inventoryLockMutex.withLock {
        // The flag is read only after the mutex is held, so a renewal cannot overlap another
        // holder of the same mutex.
        if (inventoryLockClosed.get()) {
            return@withLock
        }
        ShopDataScope.withUnchanged(lockShopToken) {
            GoodsInventoryManager.syncLocks(
                inventoryLockOwnerId,
                lockRequests,
                true,
                lockShopToken,
            )
            GoodsInventoryReportManager.dispatchInventoryLockSnapshotAsync(
                "add_dish_renew",
                inventoryLockOwnerId,
                GoodsInventoryManager.loadOwnerLocks(inventoryLockOwnerId, lockShopToken),
                lockShopToken,
            )
        }
    }
}
