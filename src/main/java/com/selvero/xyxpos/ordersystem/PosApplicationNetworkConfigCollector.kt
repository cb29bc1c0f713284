package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.network.PosNetworkConfigChange
import com.selvero.xyxpos.ordersystem.realdata.RealDataMqttRefreshService

/**
 * BaseUrl changes refresh only the probe endpoint; MQTT WebSocket changes call start with force =
 * true.
 */
private suspend fun PosApplication.collectNetworkConfigChanges() {
    PosNetworkConfig.configChanges.collectIsolated { change ->
        when (change) {
            is PosNetworkConfigChange.BaseUrl -> PosProbeEndpoint.refresh()
            is PosNetworkConfigChange.RealDataMqttWebSocket ->
                RealDataMqttRefreshService.start(this, force = true)
        }
    }
}
