/*
 * After reconnection, schedules a backend host report for the application, tagging it with the
 * reason network_reconnected.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.ordersystem.device.DeviceBackendHostReporter

/**
 * 网络恢复后补报当前后端主机信息。
 */
internal class RecoveryBackendHostReport(
    private val application: PosApplication
) {
    suspend fun execute() {
        DeviceBackendHostReporter.schedule(application, "network_reconnected")
    }
}
