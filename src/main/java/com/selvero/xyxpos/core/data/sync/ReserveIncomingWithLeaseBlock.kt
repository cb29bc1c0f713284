/*
 * Cleans up the sync ledger inbox inside a transaction tied to the expected shop token, stopping
 * if the calling coroutine is cancelled.
 */
package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

internal suspend fun CoreRoomDatabase.reserveIncomingWithLeaseBlock(expectedShopToken: ShopDataScopeToken) {
    // Null when the context has no Job, and then the check never throws.
    val callerJob = coroutineContext[Job]
    ShopScopedDatabaseTransaction.run(
        this,
        expectedShopToken,
        {
            callerJob?.ensureActive()
        }
    ) {
        SyncEventLedger.cleanupInboxIfNeeded(syncLedgerDao(), System.currentTimeMillis())
    }
}
