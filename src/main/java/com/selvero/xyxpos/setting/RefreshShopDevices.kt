/*
 * Reloads the shop device list into the page state without refreshing names; failures are only
 * logged.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.setting.bean.SettingShopDevicePageUiState
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import java.util.concurrent.CancellationException

internal suspend fun SettingActivity.refreshShopDevices() {
    // The exception is caught into a Result so that a failed load leaves shopDevicePageUiState
    // untouched, keeping the earlier devices and loading flag.
    val result: Result<List<SettingShopDeviceUiState>> = try {
        Result.success(SettingShopDeviceRepository.loadDevices(this, refreshNames = false))
    } catch (error: Throwable) {
        // Cancellation must propagate instead of being reported as a load failure
        if (error is CancellationException) throw error
        Result.failure(error)
    }
    result
        .onSuccess { devices ->
            shopDevicePageUiState = shopDevicePageUiState.copy(
                loading = false,
                devices = devices
            )
        }
        .onFailure { error ->
            CoreLogger.e(
                "SettingDevices",
                "读取设备状态变化失败",
                error
            )
        }
}
