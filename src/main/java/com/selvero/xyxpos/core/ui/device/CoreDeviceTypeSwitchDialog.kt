/*
 * Shows a dialog for switching the terminal's device type and runs the switch. The chosen option
 * is kept in local UI state. Confirming it goes one of three ways: a host terminal is sent to the
 * Master flow, an authorized operation first shows CoreDeviceManagementAuthorization, and
 * otherwise the caller's suspend switch runs right away. The submitting flag is held here and
 * mirrored to the caller through onSubmittingChanged. While it is set, or while authorization is
 * pending, the selection dialog is removed from composition.
 */
package com.selvero.xyxpos.core.ui.device

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.authorization.CoreDeviceManagementAuthorization
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Log tag for switch failures written through CoreLogger.
 */
private const val TAG = "SettingDeviceTypeSwitch"

// 设置弹窗内容的缩放比例。
private const val SETTING_DIALOG_CONTENT_SCALE = 0.7f

/**
 * 设置区设备类型切换对话框。
 */
@Composable
fun CoreDeviceTypeSwitchDialog(
    deviceSn: String,
    staffAuthorizationRequired: Boolean,
    /** 当前设备类型编码。 */
    currentDeviceTypeCode: String,
    /** 当前终端是否主机。主机切换类型必须先经过 Master 认证。 */
    isHost: Boolean,
    title: String,
    switchDeviceType: suspend (CoreDevicePurposeOption) -> Unit,
    onDismiss: () -> Unit,
    onSwitched: (CoreDevicePurposeOption) -> Unit,
    onMasterSwitchRequired: () -> Unit,
    onSwitchFailed: (Throwable) -> Unit,
    onSubmittingChanged: (Boolean) -> Unit,
    authorizeOperation: Boolean = true
) {
    val scope = rememberCoroutineScope()
    // This is null when the current code matches no entry in coreDeviceTypeSwitchOptions, and then
    // confirming stays disabled until the user picks an option.
    val initialSelectedOption = remember(currentDeviceTypeCode) {
        coreDeviceTypeSwitchOptions.firstOrNull { it.backendCode == currentDeviceTypeCode }
    }
    // Keyed on device and current type, so a new device or a completed type change resets the
    // selection and the submitting flag.
    var uiState by remember(deviceSn, currentDeviceTypeCode) {
        mutableStateOf(
            CoreDeviceTypeSwitchDialogUiState(
                selectedOption = initialSelectedOption
            )
        )
    }
    // A non-null value means authorization is pending for this option; the selection dialog is
    // hidden and the authorization UI is shown instead.
    var passwordTargetOption by remember(deviceSn, currentDeviceTypeCode) {
        mutableStateOf<CoreDevicePurposeOption?>(null)
    }

    // Marks the dialog as submitting, tells the caller, then runs the switch in a coroutine and
    // turns its outcome into onSwitched or onSwitchFailed.
    val performAuthorizedSwitch: (CoreDevicePurposeOption) -> Unit = remember(
        onSubmittingChanged,
        uiState,
        scope,
        switchDeviceType,
        onSwitched,
        onSwitchFailed
    ) {
        { targetOption: CoreDevicePurposeOption ->
            uiState = uiState.copy(submitting = true)
            onSubmittingChanged(true)
            scope.launchIsolated {
                try {
                    // Folds the outcome into a Result, so success and failure are handled below
                    // without any exception escaping.
                    val switchResult = try {
                        // 超时只结束调用方等待。
                        withTimeoutOrNull(2 * 30 * 1000L) {
                            // withTimeoutOrNull returns null only when 2 * 30 * 1000 = 60000 ms
                            // pass, and that null becomes a TimeoutException failure.
                            switchDeviceType(targetOption)
                        } ?: throw TimeoutException("设备类型切换超时")
                        Result.success(Unit)
                    } catch (throwable: Throwable) {
                        // Cancellation of the scope is rethrown rather than reported as a switch
                        // failure, so leaving composition does not call onSwitchFailed.
                        if (throwable is CancellationException) throw throwable
                        Result.failure(throwable)
                    }
                    // On success submitting is not cleared here; the finally block clears it.
                    if (switchResult.isSuccess) {
                        onSwitched(targetOption)
                    }
                    switchResult.exceptionOrNull()?.let { throwable ->
                        CoreLogger.e(TAG, "设备类型切换失败", throwable)
                        // Submitting is reset before onSwitchFailed runs, so the finally check
                        // sees false and does not send a second onSubmittingChanged(false).
                        uiState = uiState.copy(submitting = false)
                        onSubmittingChanged(false)
                        onSwitchFailed(throwable)
                    }
                } finally {
                    // This covers success and cancellation, and it reads the current state, so the
                    // reset happens once.
                    if (uiState.submitting) {
                        uiState = uiState.copy(submitting = false)
                        onSubmittingChanged(false)
                    }
                }
            }
        }
    }

    // The order of branches matters: a missing selection, an unchanged type or a running
    // submission does nothing; a host is always sent to the Master flow, even when
    // authorizeOperation is set.
    val submitSwitch: () -> Unit = remember(
        currentDeviceTypeCode,
        uiState,
        isHost,
        onMasterSwitchRequired,
        authorizeOperation,
        passwordTargetOption,
        performAuthorizedSwitch
    ) {
        {
            val selectedOption = uiState.selectedOption
            when {
                selectedOption == null -> Unit
                selectedOption.backendCode == currentDeviceTypeCode -> Unit
                uiState.submitting -> Unit
                isHost -> onMasterSwitchRequired()
                authorizeOperation -> {
                    // Stores the target instead of switching, which opens the authorization UI
                    // below.
                    passwordTargetOption = selectedOption
                }

                else -> {
                    performAuthorizedSwitch(selectedOption)
                }
            }
        }
    }

    // The dialog leaves composition while authorizing or submitting, so it reappears only after a
    // failure, a cancelled authorization or a reset from a new key.
    if (passwordTargetOption == null && !uiState.submitting) {
        val closeDialog = remember(uiState, onDismiss) {
            {
                if (!uiState.submitting) {
                    onDismiss()
                }
            }
        }
        Dialog(
            onDismissRequest = closeDialog,
            properties = DialogProperties(
                dismissOnBackPress = !uiState.submitting,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = !uiState.submitting
            )
        ) {
            // Selection changes are ignored while a submission is running.
            val onOptionSelected = remember(uiState) {
                { option: CoreDevicePurposeOption ->
                    if (!uiState.submitting) {
                        uiState = uiState.copy(selectedOption = option)
                    }
                }
            }
            val onDismissContent = remember(uiState, onDismiss) {
                {
                    if (!uiState.submitting) onDismiss()
                }
            }
            CoreDeviceTypeSwitchDialogContent(
                title = title,
                currentDeviceTypeCode = currentDeviceTypeCode,
                uiState = uiState,
                onOptionSelected = onOptionSelected,
                onDismiss = onDismissContent,
                onConfirm = submitSwitch
            )
        }
    }

    // The authorization step is scoped to the device and option pair passed as operationKey.
    passwordTargetOption?.let { targetOption ->
        val target = deviceSn to targetOption
        // Clearing the target brings the selection dialog back with its earlier choice.
        val dismissPasswordDialog = remember(passwordTargetOption) {
            { passwordTargetOption = null }
        }
        val confirmPassword = remember(
            passwordTargetOption,
            performAuthorizedSwitch,
            targetOption
        ) {
            {
                // The target is cleared before switching, so the authorization UI goes away and
                // the submitting flag keeps the selection dialog hidden.
                passwordTargetOption = null
                performAuthorizedSwitch(targetOption)
            }
        }
        CoreDeviceManagementAuthorization(
            staffAuthorizationRequired = staffAuthorizationRequired,
            operationKey = target,
            permissionCode = "pos_settings_business",
            onDismiss = dismissPasswordDialog,
            onAuthorized = confirmPassword
        )
    }
}

/**
 * 设备类型切换弹窗内容只消费选择状态和提交状态。
 */
@Composable
internal fun CoreDeviceTypeSwitchDialogContent(
    title: String,
    currentDeviceTypeCode: String,
    uiState: CoreDeviceTypeSwitchDialogUiState,
    onOptionSelected: (CoreDevicePurposeOption) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // The first option is only a display fallback when nothing is selected; confirmEnabled stays
    // false in that case. For example, with the current code FRONT_DESK and FRONT_DESK selected,
    // confirm is disabled.
    CoreDevicePurposeSelectionDialog(
        title = title,
        selectedOption = uiState.selectedOption ?: coreDeviceTypeSwitchOptions.first(),
        confirmText = stringResource(R.string.device_purpose_confirm),
        confirmEnabled = !uiState.submitting
                && uiState.selectedOption != null
                && uiState.selectedOption.backendCode != currentDeviceTypeCode,
        onSelect = onOptionSelected,
        onConfirm = onConfirm,
        options = coreDeviceTypeSwitchOptions,
        contentScale = SETTING_DIALOG_CONTENT_SCALE,
        onOutsideClick = onDismiss
    )
}

/**
 * Renders only the content with a fixed selection and no-op callbacks.
 */
@Preview(showBackground = true)
@Composable
private fun CoreDeviceTypeSwitchDialogPreview() {
    OrderSystemTheme(1920f) {
        CoreDeviceTypeSwitchDialogContent(
            title = "工作台",
            currentDeviceTypeCode = CoreDevicePurposeDefinitions.BACKEND_CODE_FRONT_DESK,
            uiState = CoreDeviceTypeSwitchDialogUiState(
                selectedOption = coreDeviceTypeSwitchOptions[1],
                submitting = false
            ),
            onOptionSelected = {},
            onDismiss = {},
            onConfirm = {}
        )
    }
}
