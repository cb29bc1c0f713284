/*
 * Reconciles the real-data MQTT refresh service for the application when the network comes back.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.ordersystem.realdata.RealDataMqttRefreshService

/**
 * 网络恢复后，重新校正真实数据远程刷新链路。
 */
internal class RecoveryRealDataReconcile(
    private val application: PosApplication
) {
    suspend fun execute() {
        RealDataMqttRefreshService.reconcile(application)
    }
}
