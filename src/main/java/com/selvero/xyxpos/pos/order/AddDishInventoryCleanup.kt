/*
 * Removes every inventory lock held by one owner and publishes an empty lock snapshot tagged
 * "add_dish_dispose", all while holding the shared mutex. The published flag is reset only when
 * both steps succeed. Other failures are logged and returned as a failed Result rather than
 * thrown.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun cleanupAddDishInventoryLocks(
    inventoryLockMutex: Mutex,
    lockShopToken: ShopDataScopeToken,
    inventoryLocksPublished: AtomicBoolean,
    inventoryLockOwnerId: String,
): Result<Unit> {
    return inventoryLockMutex.withLock {
        val result = try {
            ShopDataScope.withUnchanged(lockShopToken) {
                GoodsInventoryManager.clearLocksByOwner(inventoryLockOwnerId, lockShopToken)
                GoodsInventoryReportManager.dispatchInventoryLockSnapshotAsync(
                    "add_dish_dispose",
                    inventoryLockOwnerId,
                    emptyList(),
                    lockShopToken,
                )
            }
            // This is reached only if clearing and dispatch both returned normally, so after a
            // failure the flag stays true.
            inventoryLocksPublished.set(false)
            Result.success(Unit)
        } catch (throwable: Throwable) {
            // Rethrown so that cancelling the caller still cancels it, instead of the cancellation
            // being turned into a failed Result.
            if (throwable is CancellationException) {
                throw throwable
            }
            Result.failure(throwable)
        }
        result.exceptionOrNull()?.let {
            CoreLogger.e("OrderInv", "add dish inventory lock cleanup failed owner=$inventoryLockOwnerId", it)
        }
        result
    }
}
