/*
 * Applies each binding-generation and staff-session pair to the activity. On a new shop scope
 * token it resets page state and cached shop data, keeps pending retries only for a matching saved
 * binding, queues a refresh request and launches a remote refresh.
 */
package com.selvero.xyxpos.pos.diningqueue

import android.os.Bundle
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfigManager
import kotlinx.coroutines.CoroutineScope

internal suspend fun DiningQueueActivity.collectDiningQueueSession(
    scope: CoroutineScope,
    savedInstanceState: Bundle?,
    sessionState: Pair<Long, PosStaffLoginSession?>,
) {
    val staffSession = sessionState.second
    val scopeToken = ShopDataScope.captureTokenOrNull()
    if (token != scopeToken) {
        // Only replacing an existing token finishes the screen; the first token is simply adopted.
        if (token != null) finish()
        token = scopeToken
        page = DiningQueuePageState(
            config = scopeToken?.let { DiningQueueConfigManager.peek(it) },
        )
        terminalBusinessDay = null
        terminalReceiptShopInfo = null
        screenSettings = null
        remoteReadAt = 0L
        val pendingShopId = savedInstanceState?.getLong("diningQueuePendingShop")
        val pendingGeneration = savedInstanceState?.getLong("diningQueuePendingGeneration")
        // Pending retries only survive a restore into the same shop binding.
        if (this.token?.shopId != pendingShopId || this.token?.generation != pendingGeneration) {
            retryCommands.clear()
        }
        refreshRequests.trySend(Unit)
        voice = DiningQueueVoice()
        scopeToken?.let { scope.launchIsolated { refreshDiningQueueRemote(scopeToken) } }
    }
    // A set self session id that differs from the current staff session, or has none, finishes the
    // activity.
    if (selfSession != null && selfSession != staffSession?.sessionId) finish()
}
