/*
 * Rediscovers peers after sync credentials change, records them, and reconciles business data
 * security with the reason "security_changed". Cancellation and request currency are checked
 * before and after the peer refresh. Cancellation is rethrown, and any other failure is logged
 * with the credential keyId and not passed on. The separate helper returns a deferred currency
 * check.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.sync.ShopSyncCredentials
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

internal suspend fun refreshBusinessDataSecurity(
    request: DeviceControlRequestContext,
    manager: MasterSlaveSyncManager,
    credentials: ShopSyncCredentials
) {
    // runCatching also catches CancellationException, which is why onFailure rethrows it.
    runCatching<Unit> {
        coroutineContext.ensureActive()
        request.requireCurrent()
        // With no application context the block ends quietly and nothing is logged.
        val context = OrderSyncTaskService.applicationContext ?: return@runCatching
        val peers = manager.refreshPeers()
        // Checked again after the refresh so a cancelled or stale request does not record or
        // reconcile peers.
        coroutineContext.ensureActive()
        request.requireCurrent()
        val replayResults = OrderSyncTaskService.recordDiscoveredPeers(context, peers)
        OrderSyncTaskService.reconcileLatestBusinessDataSecurity(
            manager,
            replayResults,
            "security_changed",
            request
        )
    }.onFailure { exception ->
        if (exception is CancellationException) throw exception
        CoreLogger.e(
            "OrderSyncTaskService",
            "通信凭据安装后重新发现设备失败 token=${request.token} keyId=${credentials.keyId}",
            exception
        )
    }
}

/**
 * The check runs only when the returned lambda is invoked, each time against the same request.
 */
internal fun refreshBusinessDataSecurityState(request: DeviceControlRequestContext): () -> Unit = {
    request.requireCurrent()
}
