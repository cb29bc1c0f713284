/*
 * Adapts the shared device-type switch dialog for the settings screen. It feeds in the device's
 * serial, current type code and host flag from the UI state, a settings title, and the
 * staff-authorization flag from a composition local. The actual switch is delegated to
 * SettingShopDeviceRepository.switchDeviceType. On success the chosen option is wrapped in
 * SettingDeviceTypeSwitchResult before it reaches the caller. Dismiss, master-switch, failure and
 * submitting callbacks pass through unchanged.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.authorization.LocalCoreStaffAuthorizationRequired
import com.selvero.xyxpos.core.ui.device.CoreDevicePurposeOption
import com.selvero.xyxpos.core.ui.device.CoreDeviceTypeSwitchDialog
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.SettingShopDeviceRepository
import com.selvero.xyxpos.setting.bean.SettingDeviceTypeSwitchResult
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState

/**
 * 工作台设置页的设备类型切换弹窗。
 *
 * 业务职责：
 * - 复用 core 层通用的设备类型切换弹窗，并注入 setting 域自己的标题和提交动作。
 * - 当切换需要总管确认时，通过 onMasterSwitchRequired 把后续 UI 交给调用方处理。
 */
@Composable
fun SettingDeviceTypeSwitchDialog(
    state: SettingShopDeviceUiState,
    onDismiss: () -> Unit,
    onSwitched: (SettingDeviceTypeSwitchResult) -> Unit,
    onMasterSwitchRequired: () -> Unit,
    onSwitchFailed: (Throwable) -> Unit,
    onSubmittingChanged: (Boolean) -> Unit,
) {
    // Comes from the enclosing composition rather than a parameter, so the value depends on
    // whichever provider wraps this dialog.
    val staffAuthorizationRequired = LocalCoreStaffAuthorizationRequired.current
    // The switch lambda is remembered against state and the result wrapper against onSwitched, so
    // each is rebuilt only when its input changes and the repository call sees the current device.
    CoreDeviceTypeSwitchDialog(
        deviceSn = state.sn,
        staffAuthorizationRequired = staffAuthorizationRequired,
        currentDeviceTypeCode = state.deviceTypeCode,
        isHost = state.isHost,
        title = stringResource(R.string.setting_device_type_switch_title),
        switchDeviceType = remember<suspend (CoreDevicePurposeOption) -> Unit>(state) {
            { targetPurpose: CoreDevicePurposeOption ->
                SettingShopDeviceRepository.switchDeviceType(
                    device = state,
                    targetOption = targetPurpose,
                )
            }
        },
        onDismiss = onDismiss,
        onSwitched = remember(onSwitched) {
            { targetPurpose: CoreDevicePurposeOption ->
                onSwitched(
                    SettingDeviceTypeSwitchResult(targetOption = targetPurpose),
                )
            }
        },
        onMasterSwitchRequired = onMasterSwitchRequired,
        onSwitchFailed = onSwitchFailed,
        onSubmittingChanged = onSubmittingChanged,
    )
}
