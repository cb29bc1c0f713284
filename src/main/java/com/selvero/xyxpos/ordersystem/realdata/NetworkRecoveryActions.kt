/*
 * Turns connectivity changes into recovery callbacks and runs named recovery actions side by side.
 * observeNetworkRecovery labels each new connection as first or repeat, and
 * runNetworkRecoveryActions reports each action's failure by name without stopping the other
 * actions.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.coroutine.collectLatestIsolated
import com.selvero.xyxpos.core.network.CoreConnectivityState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

internal suspend fun observeNetworkRecovery(
    connectivity: StateFlow<CoreConnectivityState>,
    onConnected: suspend (trigger: String) -> Unit
) {
    // Set only inside the collector, so the first connection gets the initial label and every
    // later one gets the reconnect label.
    var connectedBefore = false
    connectivity
        .map { state -> state.connected }
        .distinctUntilChanged()
        .filter { connected -> connected == true }
        .collectLatestIsolated {
            val trigger = if (connectedBefore) "network_reconnected" else "initial_network_connected"
            // Marked before the callback so a cancelled first run still counts as connected
            connectedBefore = true
            onConnected(trigger)
        }
}

internal suspend fun runNetworkRecoveryActions(
    actions: List<Pair<String, suspend () -> Unit>>,
    onFailure: (name: String, error: Exception) -> Unit
) {
    // A supervisor scope keeps one failing action from cancelling its siblings, and this call
    // waits for all launched actions to finish.
    supervisorScope {
        actions.forEach { (name, action) ->
            launch {
                try {
                    action()
                } catch (error: Exception) {
                    // Cancellation is rethrown so that cancelling the scope still stops the action
                    // and is not reported as a failure.
                    if (error is CancellationException) {
                        throw error
                    }
                    onFailure(name, error)
                }
            }
        }
    }
}
