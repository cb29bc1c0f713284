/*
 * Suspends while collecting connectivity pairs. Consecutive equal pairs are dropped, so
 * connectivityRefresh runs only when the pair actually changes.
 */
package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor

import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun watchConnectivity() {
    CoreConnectivityMonitor.state
        .let { source -> ConnectivityPairFlow(source).distinctUntilChanged() }
        .collectIsolated { pair ->
            connectivityRefresh(pair)
        }
}
