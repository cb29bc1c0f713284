package com.selvero.xyxpos.core.network

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Renews the token when its renewal time comes, while connected. A new renewal schedule or a
 * change of connectivity restarts the wait. A renewal that leaves the token unchanged is not
 * retried until one of them changes again.
 */
suspend fun observeAccessTokenRenewal(
    renewalState: StateFlow<CoreAccessTokenRenewal?>,
    connected: Flow<Boolean>,
    currentAccessToken: () -> String?,
    elapsedRealtime: () -> Long,
    renewAt: suspend (CoreAccessTokenRenewal) -> Unit,
    delay: suspend (Long) -> Unit,
) {
    combine(renewalState, connected.distinctUntilChanged()) { renewal, online -> renewal to online }
        .collectLatest { (renewal, online) ->
            if (renewal == null || !online || currentAccessToken() != renewal.accessToken) return@collectLatest
            val remainingMillis = renewal.refreshAtElapsedMillis - elapsedRealtime()
            if (remainingMillis > 0L) delay(remainingMillis)
            if (currentAccessToken() == renewal.accessToken) renewAt(renewal)
        }
}
