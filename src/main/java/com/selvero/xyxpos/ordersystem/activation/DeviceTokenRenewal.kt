/*
 * Schedules and performs early renewal of the device access token in a coroutine on the IO
 * dispatcher. observeAccessTokenRenewal receives the store's renewal state, a connectivity flow,
 * the current token, the elapsed-realtime clock, and two callbacks: one that waits the remaining
 * milliseconds and one that renews.
 */
package com.selvero.xyxpos.ordersystem.activation

import android.os.SystemClock
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.observeAccessTokenRenewal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

/**
 * Cancelling the returned Job stops this renewal loop.
 */
internal fun CoroutineScope.startDeviceTokenRenewal(): Job =
    launchIsolated(Dispatchers.IO) {
        observeAccessTokenRenewal(
            renewalState = CoreAccessTokenStore.renewalState,
            // Unknown connectivity is treated as connected
            connected = CoreConnectivityMonitor.state.map { it.connected != false },
            currentAccessToken = { CoreAccessTokenStore.accessTokenState.value },
            elapsedRealtime = SystemClock::elapsedRealtime,
            renewAt = { renewal ->
                val context = coroutineContext
                CoreLogger.i("TokenRenewal", "设备凭据到期前续签 refreshAtElapsedMillis=${renewal.refreshAtElapsedMillis}")
                val sequence = CoreNetwork.renewAccessToken(renewal.accessToken) {
                    // Uses the context captured when renewAt started, so the network call sees
                    // cancellation of this renewal run.
                    !context.isActive
                }
                if ((sequence == null || sequence.isBlank()) &&
                    context.isActive &&
                    CoreAccessTokenStore.accessTokenState.value == renewal.accessToken
                ) {
                    // Warns only for a blank or null result that did not come from cancellation,
                    // while the stored token is still the one sent. No retry happens here.
                    CoreLogger.w("TokenRenewal", "设备凭据提前续签本轮未完成，保留原凭据；等待下一次联网或真实失效请求")
                }
            },
            delay = { remainingMillis ->
                CoreLogger.i("TokenRenewal", "设备凭据提前续签已调度 remainingMillis=$remainingMillis")
                delay(remainingMillis)
            },
        )
    }
