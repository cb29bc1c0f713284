/*
 * Sorts setting operation codes from PosPermissionCatalog by how they are authorized.
 */
package com.selvero.xyxpos.core.data.permission

fun usesDeviceSettingsAuthorization(code: String): Boolean {
    // This is only a membership test, so any code outside the set returns false.
    return code in PosPermissionCatalog.settingOperationCodes
}

fun PosPermissionSnapshot.canRecoverDeviceSettingsWithoutApprover(code: String): Boolean {
    // True only for a setting code whose approvers list is empty.
    return usesDeviceSettingsAuthorization(code) && approvers(code).isEmpty()
}

// 除设备设置外的设置操作，已登录员工可跳过密码。
fun canSkipDeviceSettingsPasswordForLoggedInEmployee(code: String): Boolean {
    return code in PosPermissionCatalog.settingOperationCodes &&
        code != "pos_settings_devices"
}
