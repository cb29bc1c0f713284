/*
 * Shows the staff authorization dialog in device-management mode, with staffAuthorizationRequired
 * passed as staffTerminal and dismissal and success forwarded to the caller's callbacks.
 */
package com.selvero.xyxpos.core.ui.authorization

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

@Composable
fun CoreDeviceManagementAuthorization(
    staffAuthorizationRequired: Boolean,
    permissionCode: String,
    operationKey: Any,
    onDismiss: () -> Unit,
    onAuthorized: () -> Unit
) {
    // 操作键、权限码或授权要求变化时重建授权对话框状态
    key(operationKey, permissionCode, staffAuthorizationRequired) {
        // deviceManagement is fixed to true here, so every caller gets that dialog mode.
        CoreStaffAuthorizationDialog(
            permissionCode = permissionCode,
            onDismiss = onDismiss,
            onAuthorized = { onAuthorized() },
            deviceManagement = true,
            staffTerminal = staffAuthorizationRequired
        )
    }
}
