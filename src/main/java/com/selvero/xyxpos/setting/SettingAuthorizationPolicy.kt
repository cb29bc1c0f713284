/*
 * Pure authorization decisions for the settings screen. Codes in the catalog's setting operation
 * codes may be authorized before login; staff authorization applies only with a current shop and
 * is waived for resolved KDS, AD, SELF_SERVICE and DINING_QUEUE types; and only resolved CASHIER
 * or SERVER types use a staff session.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.permission.PosPermissionCatalog

fun settingAllowsAuthorizationBeforeLogin(code: String): Boolean {
    return code in PosPermissionCatalog.settingOperationCodes
}

fun settingRequiresStaffAuthorization(
    deviceType: BackendDeviceType?,
    hasDeviceType: Boolean,
    hasCurrentShop: Boolean,
): Boolean {
    val currentShopControlsAccess = hasDeviceType && (
        deviceType == BackendDeviceType.KDS ||
            deviceType == BackendDeviceType.AD ||
            deviceType == BackendDeviceType.SELF_SERVICE ||
            deviceType == BackendDeviceType.DINING_QUEUE
    )
    return hasCurrentShop && !currentShopControlsAccess
}

fun settingUsesStaffSession(
    deviceType: BackendDeviceType?,
    hasDeviceType: Boolean,
): Boolean {
    return hasDeviceType &&
        (deviceType == BackendDeviceType.CASHIER || deviceType == BackendDeviceType.SERVER)
}
