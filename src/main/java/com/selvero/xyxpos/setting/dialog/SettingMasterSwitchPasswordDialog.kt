/*
 * Runs a staged flow for making the given device the master: authorization first, then a
 * pre-switch check of the device, then a risk confirmation, and finally the repository write.
 * Every stage flag is remembered with device.sn as key, so showing the dialog for another device
 * starts again from the first stage. Which dialog is visible is decided by one if/else chain over
 * those flags, and the loading dialog always takes priority.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.device.CoreCurrentDeviceTypeManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizePendingOperation
import com.selvero.xyxpos.core.ui.authorization.authorizedAction
import com.selvero.xyxpos.core.ui.authorization.rememberAuthorizedOperation
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperationContent
import com.selvero.xyxpos.core.ui.dialog.CoreBlockingLoadingDialog
import com.selvero.xyxpos.core.ui.dialog.CoreMasterRiskDialog
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.corebase.R
import com.selvero.xyxpos.setting.R as SettingR
import com.selvero.xyxpos.setting.SettingShopDeviceRepository
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import java.util.concurrent.CancellationException

/**
 * 设置子机切主机二次确认弹窗。
 */
@Composable
fun SettingMasterSwitchPasswordDialog(
    device: SettingShopDeviceUiState,
    onDismiss: () -> Unit,
    onSwitched: () -> Unit
) {
    // The scope launches the switch from a click handler. The context is captured because
    // stringResource cannot be called inside that coroutine.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // 弹窗生命周期一: 未授权时先唤起授权, 授权通过后记住结果。
    var pendingAuth by remember(device.sn) { mutableStateOf(false) }
    val authOperation = rememberAuthorizedOperation(
        code = "pos_settings_devices",
        operationKey = device.sn
    )
    // A single validation run sets at most one of validated and validationFailed, so the chain
    // below shows either the failure dialog or the confirmation.
    var validated by remember(device.sn) { mutableStateOf(false) }
    var validationChecking by remember(device.sn) { mutableStateOf(false) }
    var validationFailed by remember(device.sn) { mutableStateOf(false) }
    CoreAuthorizedOperationContent(authOperation) {
        if (!pendingAuth) {
            CoreAuthorizePendingOperation(
                "pos_settings_devices",
                device.sn,
                onDismiss,
                { pendingAuth = true },
                authOperation
            )
        }
        // 弹窗生命周期二: 授权通过后校验目标子机。
        if (pendingAuth) {
            // Keyed on device.sn, so the check runs once after authorization and not on every
            // recomposition.
            CoreLaunchedEffect(device.sn) {
                validationChecking = true
                try {
                    // If no validator is registered, requireNotNull throws
                    // IllegalArgumentException. The catch below treats that the same as an
                    // unreachable device.
                    requireNotNull(CoreCurrentDeviceTypeManager.validateMasterSwitch).invoke(device.sn)
                    validated = true
                } catch (error: Exception) {
                    // Cancellation is rethrown so that leaving the composition stops the check
                    // without showing the failure dialog.
                    if (error is CancellationException) throw error
                    CoreLogger.e("SettingMasterSwitch", "切主前校验失败 sn=${device.sn}", error)
                    validationFailed = true
                } finally {
                    // Clears the spinner on success, failure and cancellation alike. Otherwise the
                    // loading dialog would stay forever.
                    validationChecking = false
                }
            }
        }
        // Set inside the confirm handler. While it is true, the first branch hides the
        // confirmation, so a second tap cannot start another write.
        var switching by remember(device.sn) { mutableStateOf(false) }
        if (switching || validationChecking) {
            CoreBlockingLoadingDialog(text = stringResource(CoreR.string.core_common_processing))
        } else if (validationFailed) {
            // With singleConfirm, confirming and dismissing both just close the dialog.
            CoreMasterRiskDialog(
                text = stringResource(R.string.core_master_devices_unreachable),
                onConfirm = onDismiss,
                onDismiss = onDismiss,
                singleConfirm = true
            )
        } else if (validated) {
            // 弹窗生命周期三: 校验通过后展示完整风险确认, 用户确认后才调用主机登记写命令。
            CoreMasterRiskDialog(
                text = stringResource(R.string.core_master_confirm),
                onConfirm = authorizedAction("pos_settings_devices", device.sn) {
                    // Set before launching so the loading dialog replaces the confirmation on the
                    // next frame.
                    switching = true
                    scope.launchIsolated {
                        try {
                            // Wraps the write in a Result so that success and failure are handled
                            // after the try. Cancellation still propagates instead of becoming a
                            // failure.
                            val result = try {
                                SettingShopDeviceRepository.setDeviceAsMaster(device)
                                Result.success(Unit)
                            } catch (error: Throwable) {
                                if (error is CancellationException) throw error
                                Result.failure(error)
                            }
                            // On success only onSwitched is called. Closing the dialog is left to
                            // that callback.
                            if (result.isSuccess) onSwitched()
                            result.exceptionOrNull()?.let {
                                CoreLogger.e("SettingMasterSwitch", "切换主机失败", it)
                                // Prefers a failure text derived from the error and falls back to
                                // the generic switch-failed string when there is none.
                                val message = requestFailureTextOrNull(it)?.let { text -> text.resolve(context) }
                                    ?: context.getString(SettingR.string.setting_device_type_switch_failed)
                                CoreProminentNoticeManager.showError(message)
                                // 弹窗生命周期四: 切换失败时提示并关闭弹窗。
                                onDismiss()
                            }
                        } finally {
                            // Runs even if the coroutine is cancelled, so the dialog never stays
                            // locked in the loading state.
                            switching = false
                        }
                    }
                },
                onDismiss = onDismiss
            )
        }
    }
}

/**
 * Preview with a sample host device and empty callbacks.
 */
@Composable
@androidx.compose.ui.tooling.preview.Preview(showBackground = true)
private fun SettingMasterSwitchPasswordDialogPreview() {
    OrderSystemTheme {
        SettingMasterSwitchPasswordDialog(
            SettingShopDeviceUiState(
                name = "POS",
                snText = "sn1",
                ipText = "--",
                usageText = "",
                inUse = true,
                deviceTypeText = "",
                roleText = "",
                sn = "sn1",
                isHost = true,
                canSetMaster = true
            ),
            {}
        ) {}
    }
}
