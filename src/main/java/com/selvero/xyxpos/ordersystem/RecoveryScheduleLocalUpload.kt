/*
 * Schedules any pending local device upload for the application, always passing true as the second
 * argument.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.ordersystem.device.DeviceLocalUploadManager

/**
 * 网络恢复后补执行未完成的本地设备上报。
 */
internal class RecoveryScheduleLocalUpload(
    private val application: PosApplication
) {
    suspend fun execute() {
        DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(application, true)
    }
}
