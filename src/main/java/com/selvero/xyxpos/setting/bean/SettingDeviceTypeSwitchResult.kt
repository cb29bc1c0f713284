/*
 * Carries the device purpose option chosen when switching device type.
 */
package com.selvero.xyxpos.setting.bean

import com.selvero.xyxpos.core.ui.device.CoreDevicePurposeOption

data class SettingDeviceTypeSwitchResult(
    val targetOption: CoreDevicePurposeOption,
)
