/*
 * Collects connectivity states from the core monitor and passes each one to
 * ConnectivityStateHandler.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor

/**
 * 连接状态在 app 层统一收口，再把 Core 真相拆成 UI 标记和补偿副作用。
 */
internal class ConnectivityStateCollector {
    suspend fun collect() {
        // A new handler, which holds no fields, is created for every emitted state.
        collectIsolated(CoreConnectivityMonitor.state) { state ->
            ConnectivityStateHandler().execute(state)
        }
    }
}
