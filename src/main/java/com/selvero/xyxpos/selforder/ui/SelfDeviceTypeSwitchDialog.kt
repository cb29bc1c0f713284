/*
 * Configures the shared core device type switch dialog for a self-order device, supplying a
 * suspend switch action plus handlers for success, the host-must-switch-first case and failure.
 * The switch action refuses to run unless the device's binding identity is trusted and a binding
 * scope token exists. It then hands the serial number, current type code and chosen option's
 * backend code to the device type manager.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.data.device.CoreCurrentDeviceTypeManager
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.device.CoreDevicePurposeOption
import com.selvero.xyxpos.core.ui.device.CoreDeviceTypeSwitchDialog
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfSettingDeviceUiState
import com.hjq.toast.Toaster

@Composable
fun SelfDeviceTypeSwitchDialog(
    device: SelfSettingDeviceUiState,
    onDismiss: () -> Unit,
    onSwitched: () -> Unit,
    onSubmittingChanged: (Boolean) -> Unit
) {
    // Both strings are resolved here during composition because the callbacks below run outside
    // it, and they serve as remember keys so the handlers are rebuilt when the text changes.
    val switchHostText = stringResource(R.string.self_switch_host_before_signage)
    val failureText = stringResource(R.string.self_device_type_switch_failed)
    val context = LocalContext.current
    CoreDeviceTypeSwitchDialog(
        deviceSn = device.serialNumber,
        staffAuthorizationRequired = false,
        currentDeviceTypeCode = device.deviceTypeCode,
        isHost = device.isHost,
        title = stringResource(R.string.self_device_type),
        switchDeviceType = remember<suspend (CoreDevicePurposeOption) -> Unit>(device) {
            { option: CoreDevicePurposeOption ->
                check(device.bindingIdentityTrusted) { "设备绑定身份不可信" }
                // If either precondition above fails, check or requireNotNull throws before the
                // manager is reached, so no switch request is sent.
                CoreCurrentDeviceTypeManager.switchDeviceType(
                    device.serialNumber,
                    requireNotNull(device.bindingScopeToken) { "缺少店铺绑定身份" },
                    device.deviceTypeCode,
                    option.backendCode
                )
            }
        },
        onDismiss = onDismiss,
        onSwitched = remember(onSwitched) { { _ -> onSwitched() } },
        onMasterSwitchRequired = remember(switchHostText) { { Toaster.show(switchHostText) } },
        onSwitchFailed = remember(context, failureText) {
            { throwable: Throwable ->
                // Prefer the server-provided failure text, fall back to the generic message
                val errorMessage = throwable.requestFailureTextOrNull()?.resolve(context) ?: failureText
                CoreProminentNoticeManager.showError(errorMessage)
            }
        },
        onSubmittingChanged = onSubmittingChanged,
        authorizeOperation = false
    )
}
