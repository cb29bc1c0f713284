/*
 * Wakes the order-process upload queue whenever the shared connectivity state changes while
 * reporting connected.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal suspend fun observeConnectivityForUploads() {
    CoreConnectivityMonitor.state
        .map { it.connected to it.internetValidation }
        .distinctUntilChanged()
        .collectIsolated { (connected, _) ->
            if (connected == true) {
                OrderProcessUploadQueue.wakeUp()
            }
        }
}
