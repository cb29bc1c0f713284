/*
 * Fans one order plan out to several peers at once. Each peer gets its own async send-with-retry
 * on Dispatchers.IO inside the caller's scope. All sends share the same plan, token and validator,
 * and the call suspends until every send finishes.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncPeer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.sendOrderToPeers(
    pendingTargetPeers: List<SyncPeer>,
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    plan: OrderSyncTaskService.PreparedOrderSyncPlan,
    token: ShopDataScopeToken,
    validateExecution: () -> Unit,
    orderId: Long,
    context: Context,
): List<OrderSyncTaskService.OrderSyncAttemptResult> {
    // Results keep the order of pendingTargetPeers. An empty list returns an empty list at once.
    // An exception from any send is rethrown by awaitAll.
    return pendingTargetPeers.map { peer ->
        async(Dispatchers.IO) {
            sendOrderToPeerWithRetry(
                database = database,
                manager = manager,
                peer = peer,
                plan = plan,
                token = token,
                validateExecution = validateExecution,
                orderId = orderId,
                context = context,
            )
        }
    }.awaitAll()
}
