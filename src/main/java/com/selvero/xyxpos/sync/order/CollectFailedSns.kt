/*
 * Sends shop sync credentials to each target SN concurrently on the IO dispatcher and returns the
 * SNs that were not confirmed. Cancellation propagates instead of counting as a failure.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** 并发向各目标补发通信凭据并汇总失败 SN。 */
internal suspend fun CoroutineScope.collectFailedSns(
    targetSns: List<String>,
    manager: MasterSlaveSyncManager,
    sourceRequest: DeviceControlRequestContext,
    reason: String,
    localProfile: SyncDeviceProfile
): List<String> {
    // awaitAll keeps the order of targetSns, and an empty list yields an empty result.
    return targetSns.map { sn ->
        async(Dispatchers.IO) {
            val childContext = currentCoroutineContext()
            // Each send gets its own request whose validity lambda also fails once this child
            // coroutine is cancelled, not only when the source request stops being current.
            val request = DeviceControlRequestContext(manager, sourceRequest.token) {
                childContext.ensureActive()
                sourceRequest.requireCurrent()
            }
            // A thrown error and a result lacking sn both mark sn as failed; for targets [A, B]
            // with successSns [A], the result is [B].
            runCatching {
                OrderSyncTaskService.sendShopSyncCredentialsToPeer(sn, request)
            }.onFailure { error ->
                if (error is CancellationException) throw error
                CoreLogger.e(
                    "OrderSyncTaskService",
                    "通信凭据补发失败 reason=${reason} sn=$sn shopId=${localProfile.shopId}",
                    error
                )
            }.getOrNull().let { result ->
                if (result == null || sn !in result.successSns) sn else null
            }
        }
    }.awaitAll().filterNotNull()
}
