/*
 * Deletes inventory locks older than the manager's expiry boundary, running the delete inside a
 * shop-scoped database transaction for the given token.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/** 在店铺作用域事务中清理过期库存锁。 */
internal class ExpiredLockCleanupJob(
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken
) {
    suspend fun invoke() {
        ShopScopedDatabaseTransaction.run(database, token, {}) {
            // The boundary is computed when the block runs, and the delete is limited to
            // token.shopId, so other shops' locks stay untouched.
            database.goodsInventoryLockDao().deleteExpired(
                GoodsInventoryManager.expiredLockBoundary(),
                token.shopId,
            )
        }
    }
}
