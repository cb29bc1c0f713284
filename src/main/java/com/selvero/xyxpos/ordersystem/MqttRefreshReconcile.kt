/*
 * Restarts the MQTT refresh service: it first marks the push connection as disconnected, then
 * stops the service, waits, and reconciles it again.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.network.CoreServerPushConnectionMonitor
import com.selvero.xyxpos.ordersystem.realdata.RealDataMqttRefreshService
import kotlinx.coroutines.delay

suspend fun PosApplication.reconcileMqttRefresh() {
    CoreServerPushConnectionMonitor.updateMqttConnected(false)
    RealDataMqttRefreshService.stop(this)
    // Reconcile runs only after stop has returned and a further 300 ms pause.
    delay(300L)
    RealDataMqttRefreshService.reconcile(this)
}
