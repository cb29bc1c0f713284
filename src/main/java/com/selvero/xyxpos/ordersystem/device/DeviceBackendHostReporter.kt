/*
 * Reports this device's backend host role in the background, running at most one reporting loop at
 * a time on an IO scope. schedule stores the latest reason, raises a request flag and starts the
 * loop only if none is running. Each round goes through runBackendHostReportRound, which supplies
 * failure logging and retry pauses. A key built from shop token, binding generation, serial,
 * device type and host ties each upload attempt to the state it was made for.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object DeviceBackendHostReporter {
    private const val TAG = "DeviceBackendHostReporter"
    /**
     * SupervisorJob keeps one failed round from cancelling the scope for later launches.
     */
    private val reportScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("DeviceBackendHostReporter"))
    private val reportRunning = AtomicBoolean(false)
    /**
     * Set by every schedule call and cleared at the start of each round, so a call during a round
     * causes one more round.
     */
    private val reportRequested = AtomicBoolean(false)
    private val confirmation = BackendHostConfirmation()

    @Volatile
    private var latestReason: String = "role_changed"

    private fun currentKey(): BackendHostConfirmationKey? {
        val token = ShopDataScope.captureTokenOrNull() ?: return null
        val runtimeState = OrderSyncTaskService.currentLocalRuntimeState()?.takeIf { it.roleReady } ?: return null
        val desiredHost = resolveBackendHostValue(runtimeState.deviceType, runtimeState.isHost) ?: return null
        return BackendHostConfirmationKey(
            shopToken = token,
            bindingGeneration = ShopDataScope.bindingGenerationState.value,
            sn = DeviceIdentifierUtils.cachedDeviceSn(),
            deviceType = runtimeState.deviceType,
            host = desiredHost
        )
    }

    fun schedule(
        context: Context,
        reason: String
    ) {
        val appContext = context.applicationContext
        // The conflict flag is true only for the reason "serving_master_conflict"; the key is null
        // without a token or a role-ready runtime state.
        confirmation.observe(currentKey(), conflict = reason == "serving_master_conflict")
        latestReason = reason
        reportRequested.set(true)
        // Only the caller that flips false to true launches; later callers rely on the running
        // loop seeing reportRequested.
        if (!reportRunning.compareAndSet(false, true)) return
        reportScope.launch {
            // Requests arriving while a round runs are coalesced into another round with the latest reason.
            try {
                do {
                    reportRequested.set(false)
                    reportCurrentServingHost(context = appContext, reason = latestReason)
                } while (reportRequested.get())
            } finally {
                reportRunning.set(false)
                // A request raised after the loop's last check but before reportRunning was
                // cleared would otherwise be lost.
                if (reportRequested.get()) {
                    schedule(appContext, latestReason)
                }
            }
        }
    }

    private suspend fun reportCurrentServingHost(context: Context, reason: String) {
        runBackendHostReportRound(
            report = { reportLatestCurrentServingHost(context, reason) },
            failed = { failure ->
                CoreLogger.e(TAG, "后台 Host 上报失败 key=${currentKey()} reason=$reason", failure)
            },
            pause = { delayMillis ->
                CoreLogger.i(TAG, "后台 Host 接口将在 ${delayMillis}ms 后重试 reason=$reason")
                delay(delayMillis)
            }
        )
    }

    private suspend fun reportLatestCurrentServingHost(context: Context, reason: String) {
        val isHost = OrderSyncTaskService.currentLocalIsHost()
        val deviceType = OrderSyncTaskService.currentLocalDeviceType()
        val desiredHost = resolveBackendHostValue(
            deviceType = deviceType,
            isHost = isHost
        )
        if (desiredHost == null) {
            CoreLogger.i(TAG, "跳过后台 Host 上报 isHost=$isHost type=$deviceType reason=$reason")
            return
        }
        // Returns without uploading when the key cannot be built.
        val key = currentKey() ?: return
        val attemptId = confirmation.observe(key)
        if (confirmation.isConfirmed(attemptId)) return

        val result = DeviceRemoteRepository.uploadFullDeviceList(context = context)
        // Confirms only if the upload returned a result and the key is unchanged. If the binding
        // generation changed during the upload, the attempt stays unconfirmed.
        if (result != null && currentKey() == key) {
            confirmation.complete(attemptId)
            CoreLogger.i(TAG, "后台 Host 上报确认 isHost=$isHost host=$desiredHost reason=$reason")
        }
    }
}
