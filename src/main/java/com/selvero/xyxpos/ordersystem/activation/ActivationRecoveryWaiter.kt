package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.sync.recovery.BusinessRecoveryAction
import com.selvero.xyxpos.sync.recovery.BusinessRecoveryDecision
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

// Polls refresh until the decision no longer waits for the master or the timeout elapses;
// on timeout the last known decision is returned.
suspend fun awaitActivationRecoveryDecision(
    initial: BusinessRecoveryDecision,
    timeoutMillis: Long = 30_000L,
    pollMillis: Long = 2_000L,
    refresh: suspend () -> BusinessRecoveryDecision,
): BusinessRecoveryDecision {
    if (initial.action != BusinessRecoveryAction.WAIT_FOR_MASTER) {
        return initial
    }
    var latest = initial
    val result = withTimeoutOrNull(timeoutMillis) {
        while (latest.action == BusinessRecoveryAction.WAIT_FOR_MASTER) {
            // Waiting comes first, so the initial decision is not re-queried at once.
            delay(pollMillis)
            latest = refresh()
        }
        latest
    }
    // A timeout can cancel a pending refresh; latest then holds the last decision refresh
    // returned.
    return result ?: latest
}
