/*
 * Runs a queue write through ShopScopedDatabaseTransaction. The first block checks cancellation,
 * then authority, then the source. The second runs the write, publishes the scope's changes and
 * returns the result with the scheduled-reset flag.
 */
package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * 包装排队写入事务；外部调用方负责切到 IO 调度器。
 */
internal suspend inline fun <T> CoroutineScope.runWriteTransaction(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    noinline validate: () -> Unit,
    noinline validateSource: () -> Unit,
    crossinline write: (DiningQueueRepository.Scope) -> T?
): Pair<T?, Boolean> = ShopScopedDatabaseTransaction.run(
    database,
    token,
    {
        ensureActive()
        validate()
        validateSource()
    },
    {
        val scope = DiningQueueRepository.Scope(database, token.shopId)
        val result = write(scope)
        scope.publish(token)
        result to scope.scheduledResetApplied
    }
)
