/*
 * Syncs this owner's inventory locks while holding a mutex, then reads the owner's locks back,
 * records whether any exist and reports them asynchronously. This work runs only if the lock has
 * not been closed, and only while the shop scope still matches the lock token. Otherwise the
 * function returns null.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockConflict
import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockRequest
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun addDishSyncResult(
    inventoryLockMutex: Mutex,
    inventoryLockClosed: AtomicBoolean,
    lockShopToken: ShopDataScopeToken,
    inventoryLockOwnerId: String,
    lockRequests: List<GoodsInventoryLockRequest>,
    inventoryLocksPublished: AtomicBoolean,
): Pair<List<GoodsInventoryLockConflict>, List<GoodsInventoryLockRequest>>? {
    return inventoryLockMutex.withLock {
        // This is checked after the mutex is acquired, so a close that happens while waiting is
        // still seen; the function then returns null before any inventory call.
        if (inventoryLockClosed.get()) {
            return null
        }
        ShopDataScope.withUnchanged(lockShopToken) {
            val conflicts = GoodsInventoryManager.syncLocks(
                ownerId = inventoryLockOwnerId,
                requests = lockRequests,
                expectedShopToken = lockShopToken,
            )
            val ownLocks = GoodsInventoryManager.loadOwnerLocks(inventoryLockOwnerId, lockShopToken)
            // The flag is set from the locks read back, not from the requests, so an empty
            // read-back clears it.
            inventoryLocksPublished.set(ownLocks.isNotEmpty())
            GoodsInventoryReportManager.dispatchInventoryLockSnapshotAsync(
                "add_dish_sync",
                inventoryLockOwnerId,
                ownLocks,
                lockShopToken,
            )
            // The first value holds the conflicts reported by syncLocks, and the second holds the
            // owner's locks as reloaded.
            conflicts to ownLocks
        }
    }
}
