/*
 * Fires an inventory report each time this device becomes host while the network is available.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 观察“本机仍是主机且网络恢复”边沿，而不是 UI 页面是否打开。
 */
internal suspend fun goodsInventoryReportInitialize() {
        // Readiness needs localHostState to be exactly true, so null counts as not host.
        // distinctUntilChanged passes only changes, so a false-to-true switch reports once, while
        // repeated true values do not.
        combine(
            OrderSyncBridge.localHostState,
            CoreConnectivityMonitor.state,
        ) { isHost, state ->
            isHost == true && state.networkAvailable
        }.distinctUntilChanged().collectIsolated { ready ->
            if (ready) {
                // Only the true edge acts; losing the host role or the network emits false, which
                // is ignored.
                GoodsInventoryReportManager.triggerByToken(
                    trigger = "goods_inventory.network_recovered",
                )
            }
        }
    }
