/*
 * Connects connectivity state to recovery: observeNetworkRecovery watches the monitor's state and
 * runs the full recovery sequence for each reason it emits.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.ordersystem.realdata.observeNetworkRecovery
import kotlinx.coroutines.CoroutineScope

internal suspend fun PosApplication.watchNetworkRecovery(scope: CoroutineScope) {
    observeNetworkRecovery(CoreConnectivityMonitor.state) { reason ->
        handleNetworkRecovery(reason)
    }
}
