/*
 * Replaces the device page UI state with one built from a locally loaded device list, then logs
 * the device count and elapsed time.
 */
package com.selvero.xyxpos.setting

import android.os.SystemClock
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.setting.bean.SettingShopDevicePageUiState
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState

private fun applyShopDevicePageLocalResult(
    activity: SettingActivity,
    traceStart: Long,
    list: List<SettingShopDeviceUiState>
) {
    activity.setShopDevicePageUiState(
        SettingShopDevicePageUiState(
            devices = list
        )
    )
    // Cost is elapsedRealtime minus traceStart, so traceStart must be read from that same clock.
    CoreLogger.perf(
        "RefreshTrace",
        "setting_device_page local_ready devices=${list.size} cost=${SystemClock.elapsedRealtime() - traceStart}ms"
    )
}
