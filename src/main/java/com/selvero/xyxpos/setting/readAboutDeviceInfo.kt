/*
 * Runs the about-device provider read on the IO dispatcher and suspends the caller until the UI
 * state returns.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.bean.SettingAboutDeviceInfoUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SettingActivity.readAboutDeviceInfo(): SettingAboutDeviceInfoUiState {
    return withContext(Dispatchers.IO) {
        SettingAboutDeviceInfoProvider.read(this@readAboutDeviceInfo)
    }
}
