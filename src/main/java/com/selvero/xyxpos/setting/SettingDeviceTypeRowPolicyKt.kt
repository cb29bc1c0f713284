/*
 * Decides whether this device may switch its device type, and applies that answer to a settings
 * row.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.setting.bean.SettingGeneralSystemSummaryUiState
import com.selvero.xyxpos.setting.bean.SettingRowAction
import com.selvero.xyxpos.setting.bean.SettingRowUiState

/**
 * The value text always comes from summary.deviceTypeText. The single canSwitch result sets
 * enabled, the chevron and the action together, so they cannot disagree.
 */
internal fun SettingRowUiState.withDeviceTypeState(
    summary: SettingGeneralSystemSummaryUiState,
    fixedDevicePurpose: Boolean
): SettingRowUiState {
    val canSwitch = canSwitchSettingDeviceType(
        type = summary.deviceType,
        resolved = summary.deviceTypeResolved,
        isHost = summary.isHost,
        fixedDevicePurpose = fixedDevicePurpose
    )
    // Any action text is cleared. The action is set only when switching is allowed.
    return copy(
        valueText = summary.deviceTypeText,
        actionText = null,
        enabled = canSwitch,
        showChevron = canSwitch,
        rowAction = SettingRowAction.SWITCH_DEVICE_TYPE.takeIf { canSwitch }
    )
}

internal fun canSwitchSettingDeviceType(
    type: BackendDeviceType?,
    resolved: Boolean,
    isHost: Boolean?,
    fixedDevicePurpose: Boolean
): Boolean {
    // A fixed device purpose blocks switching before any summary value is checked.
    if (fixedDevicePurpose) return false
    // isHost must be exactly false, so an unknown (null) host state also blocks switching.
    // Example: resolved true, type non-null and not DINING_QUEUE, isHost null gives false.
    return resolved &&
        type != null &&
        type != BackendDeviceType.DINING_QUEUE &&
        isHost == false
}
