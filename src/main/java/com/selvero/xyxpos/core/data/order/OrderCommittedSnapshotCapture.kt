/*
 * Collects the order bundle committed on the current thread during run. On complete, it turns that
 * bundle into a full financial snapshot and passes it to
 * OrderCommandPresentationCapture.committed. committed and complete act only when the thread's
 * current capture has the same database instance and an equal token, so both must be called inside
 * run.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

/**
 * 在当前线程的一次提交中记录已提交的订单快照，并在 complete 时补全为完整快照。
 */
internal class OrderCommittedSnapshotCapture(
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken,
) {
    private var seed: OrderSyncBundle? = null
    var snapshot: OrderSyncBundle? = null
        private set

    fun <T> run(block: () -> T): T {
        // The outer capture is saved and restored afterwards, so nested run calls on one thread
        // stack and unwind in order.
        val previous = current.get()
        current.set(this)
        return try {
            block()
        } finally {
            if (previous == null) current.remove() else current.set(previous)
        }
    }

    companion object {
        private val current = ThreadLocal<OrderCommittedSnapshotCapture>()

        internal fun committed(
            database: CoreRoomDatabase,
            token: ShopDataScopeToken,
            value: Any?,
        ) {
            // A value that is not an OrderSyncBundle sets seed to null instead of keeping an
            // earlier seed.
            current.get()
                ?.takeIf { it.database === database && it.token == token }
                ?.seed = value as? OrderSyncBundle
        }

        fun complete(
            database: CoreRoomDatabase,
            token: ShopDataScopeToken,
        ) {
            val capture = current.get()
                ?.takeIf { it.database === database && it.token == token }
                ?: return
            val seed = capture.seed ?: return
            try {
                capture.snapshot = LocalTableOrderRepository(databaseProvider = { database })
                    .completeCommittedFinancialSnapshot(seed, token)
                capture.snapshot?.let { OrderCommandPresentationCapture.committed(database, token, it) }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                CoreLogger.e("OrderCommittedSnapshot", "已提交快照复用失败，沿原库重建 token=$token seed=$seed", e)
            }
        }
    }
}
