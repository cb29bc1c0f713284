/*
 * Applies each connectivity state by first pushing it to the top bar store, then refreshing the
 * local LAN location when connected over a LAN link, and clearing both push connection flags when
 * disconnected.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityState
import com.selvero.xyxpos.core.network.CoreNetworkTransport
import com.selvero.xyxpos.core.network.CoreServerPushConnectionMonitor
import com.selvero.xyxpos.core.ui.topbar.PosTopBarSharedStateStore
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.util.concurrent.CancellationException

/**
 * 平台层只负责补偿和状态修正。
 */
internal class ConnectivityStateHandler {
    suspend fun execute(state: CoreConnectivityState) {
        PosTopBarSharedStateStore.updateConnectivity(state)
        if (state.connected == true && shouldRefreshLocalLanLocation(state)) {
            runCatching {
                OrderSyncTaskService.refreshLocalLanLocation()
            }.onFailure { throwable ->
                // 协程取消不当作刷新失败，继续向上抛出
                if (throwable is CancellationException) throw throwable
                // Other refresh failures are only logged, so the disconnect check below still
                // runs.
                CoreLogger.w(
                    "AppStartupTrace",
                    "refresh local LAN address failed: ${throwable.message.orEmpty()}"
                )
            }
        }
        // Only an explicit false clears the flags; a null connected value skips both branches.
        if (state.connected == false) {
            CoreServerPushConnectionMonitor.updateMqttConnected(false)
            CoreServerPushConnectionMonitor.updateAliPushConnected(false)
        }
    }

    private fun shouldRefreshLocalLanLocation(state: CoreConnectivityState): Boolean {
        val hasLanTransport = state.transport == CoreNetworkTransport.WIFI ||
            state.transport == CoreNetworkTransport.ETHERNET ||
            state.lanAddresses.isNotEmpty()
        val hasLanAddress = state.localIpv4Address.isNotBlank() || state.lanAddresses.isNotEmpty()
        // Example: WIFI with a blank IPv4 address and no LAN addresses gives false, so there is no
        // refresh; a non-empty LAN address list alone satisfies both checks.
        return hasLanTransport && hasLanAddress
    }
}
