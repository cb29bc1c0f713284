package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.network.PosNetworkConfigChange
import com.selvero.xyxpos.ordersystem.realdata.RealDataMqttRefreshService

/**
 * BaseUrl changes refresh only the connectivity probe; MQTT WebSocket changes call start, which
 * requests a new push connection.
 */
private suspend fun PosApplication.collectNetworkConfigChanges() {
    PosNetworkConfig.configChanges.collectIsolated { change ->
        when (change) {
            is PosNetworkConfigChange.BaseUrl -> CoreConnectivityMonitor.refresh(this)
            is PosNetworkConfigChange.RealDataMqttWebSocket ->
                RealDataMqttRefreshService.start(this)
        }
    }
}
