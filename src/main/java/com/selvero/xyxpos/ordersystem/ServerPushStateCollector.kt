/*
 * Collects server push connection states and hands each one to a new ServerPushStateHandler.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.network.CoreServerPushConnectionMonitor

/**
 * 服务推送状态单独收口，只负责刷新顶栏宿主状态。
 */
internal class ServerPushStateCollector {
    suspend fun collect() {
        // Each emission gets its own handler instance.
        collectIsolated(CoreServerPushConnectionMonitor.state) { state ->
            ServerPushStateHandler().execute(state)
        }
    }
}
