/*
 * Shows a two-step device delete confirmation: first an authorization prompt for the
 * "pos_settings_devices" permission, keyed by the device serial, then an unbind risk warning. A
 * local flag records that the first step passed and chooses which dialog is shown. The caller's
 * onAuthorized runs only from the risk dialog's confirm, wrapped by authorizedAction.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizePendingOperation
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperationContent
import com.selvero.xyxpos.core.ui.authorization.authorizedAction
import com.selvero.xyxpos.core.ui.authorization.rememberAuthorizedOperation
import com.selvero.xyxpos.core.ui.dialog.CoreMasterRiskDialog
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.setting.R

/**
 * 工作台删除设备弹窗。
 *
 * 生命周期与语义：
 * - 先完成授权确认，再展示解绑风险提示。
 * - 弹窗只处理二次确认和提交动作，不直接持有删除网络实现。
 */
@Composable
fun SettingDeviceDeletePasswordDialog(
    deviceSn: String,
    onDismiss: () -> Unit,
    onAuthorized: () -> Unit,
) {
    // Keyed on deviceSn, so switching to another device resets the flow to the authorization step.
    var masterPasswordVerified by remember(deviceSn) { mutableStateOf(false) }
    // The same permission code and key are repeated in both branches below, so any change must be
    // made in all three places.
    val authorizedOperation = rememberAuthorizedOperation(
        code = "pos_settings_devices",
        operationKey = deviceSn,
    )
    CoreAuthorizedOperationContent(operation = authorizedOperation) {
        when {
            // This step's success only flips the local flag, which recomposes into the risk dialog
            // below.
            !masterPasswordVerified -> CoreAuthorizePendingOperation(
                permissionCode = "pos_settings_devices",
                operationKey = deviceSn,
                onDismiss = onDismiss,
                onAuthorized = { masterPasswordVerified = true },
                operation = authorizedOperation,
            )

            else -> CoreMasterRiskDialog(
                text = stringResource(R.string.setting_device_unbind_risk),
                onConfirm = authorizedAction(
                    code = "pos_settings_devices",
                    operationKey = deviceSn,
                    action = onAuthorized,
                ),
                onDismiss = onDismiss,
            )
        }
    }
}

/**
 * 设备删除总管密码确认页预览，用于查看删除风险弹窗的布局效果。
 */
@Preview(showBackground = true)
@Composable
private fun SettingDeviceDeletePasswordDialogPreview() {
    OrderSystemTheme {
        SettingDeviceDeletePasswordDialog(
            deviceSn = "POS-0001",
            onDismiss = {},
            onAuthorized = {},
        )
    }
}
