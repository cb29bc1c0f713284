/*
 * Records a remote upload acceptance by first flagging the caller's AtomicBoolean, then marking
 * the task acknowledged in the database within a shop-scoped transaction tied to its lease.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun acceptRemoteUpload(
    request: OrderProcessUploadRequest,
    remoteAccepted: AtomicBoolean,
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    task: OrderProcessUploadTaskEntity,
    lease: String,
) {
    // Set before the write, so the caller sees acceptance even if the acknowledgement below
    // throws.
    remoteAccepted.set(true)
    // The acknowledgement must be persisted even if the caller is cancelled.
    withContext(NonCancellable + Dispatchers.IO) {
        ShopScopedDatabaseTransaction.run(database, token, {}) {
            val acknowledged = database.orderProcessPersistenceDao().markAcknowledged(
                shopId = token.shopId,
                processId = task.processId,
                digest = requireNotNull(task.requestDigest),
                leaseToken = lease,
                now = System.currentTimeMillis(),
            )
            // A false result throws IllegalStateException inside the transaction, which propagates
            // to the caller.
            check(acknowledged) { "流程确认租约已变化" }
        }
    }
}
