/*
 * Suspending wrapper that recovers the order task outbox through OrderSyncTaskService, using a
 * control request context built from the manager and token.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager

suspend fun recoverOrderTaskOutbox(
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken
) {
    // Kotlin evaluates arguments first, so the context is built before outbox recovery starts.
    OrderSyncTaskService.recoverOrderTaskOutbox(
        database,
        OrderSyncTaskService.requireControlRequestContext(manager, token)
    )
}
