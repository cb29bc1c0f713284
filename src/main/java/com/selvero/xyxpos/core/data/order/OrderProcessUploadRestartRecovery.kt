/*
 * Recovers upload-task leases left behind by an ended process, once per Room database and shop
 * scope. A lock on the shared map finds the per-scope state, and a lock on that state serializes
 * recovery for the same scope. Leases load lazily on the first call, then each is recovered in its
 * own transaction, and failures are kept for the next call.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.WeakHashMap
import java.util.concurrent.CancellationException

/**
 * 按具体 Room 实例和店铺作用域缓存待恢复的上传租约，恢复失败的租约保留到下次重试。
 */
internal class OrderProcessUploadRestartRecovery {
    private class State(
        var leases: List<OrderProcessUploadTaskEntity>? = null
    )

    /**
     * Weak keys let a scope map go once its database instance is unreachable.
     */
    private val states =
        WeakHashMap<CoreRoomDatabase, MutableMap<ShopDataScopeToken, State>>()

    fun recover(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        validate: () -> Unit
    ) {
        val state = synchronized(states) {
            states.getOrPut(database) { linkedMapOf() }
                .getOrPut(token) { State() }
        }
        synchronized(state) {
            // Null means not loaded yet; later passes keep only failures, so an empty list skips
            // both reload and work.
            if (state.leases == null) {
                validate()
                val discovered = database.orderProcessPersistenceDao()
                    .loadProcessRestartLeases(token.shopId)
                // Checking again after the query keeps a result read under a changed scope from
                // being stored.
                validate()
                state.leases = discovered
            }
            val unresolved = mutableListOf<OrderProcessUploadTaskEntity>()
            state.leases.orEmpty().forEach { lease ->
                try {
                    ShopScopedDatabaseTransaction.run(database, token, validate) {
                        database.orderProcessPersistenceDao()
                            .recoverEndedProcessLease(
                                token.shopId,
                                lease.processId,
                                lease.leaseToken.orEmpty(),
                                System.currentTimeMillis()
                            )
                    }
                } catch (exception: CancellationException) {
                    // Rethrowing skips the assignment below, so the whole previous list is retried
                    // next time.
                    throw exception
                } catch (exception: Exception) {
                    // One failure does not stop the remaining leases.
                    unresolved += lease
                    CoreLogger.e(
                        "OrderProcessUpload",
                        "旧进程单项领取恢复失败，保留原候选 token=$token lease=$lease",
                        exception
                    )
                }
            }
            state.leases = unresolved
        }
    }
}
