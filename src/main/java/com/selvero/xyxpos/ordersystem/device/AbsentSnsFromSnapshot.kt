/*
 * Returns serial numbers of devices with a device id from the last directory snapshot, using
 * validateOrigin as the pre-publish check; no snapshot gives an empty list.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal fun readAbsentDeviceSnsFromSnapshot(
    token: ShopDataScopeToken,
    validateOrigin: () -> Unit,
): List<String?> {
    return DeviceDirectoryRepository.readLastSnapshot(
        token = token,
        validateBeforePublish = validateOrigin,
    )?.devices("", emptySet()).orEmpty()
        .filter { info -> info.deviceId != null }
        .map { info -> info.sn }
}
