/*
 * Builds a push identity only from a bound, non-local device binding whose shop and serial number
 * match the live shop token and hardware serial.
 */
@file:JvmName("BackendPushRolePolicyKt")

package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.ordersystem.device.DeviceBindingFieldSnapshot
import com.selvero.xyxpos.sync.model.SyncDeviceType

internal fun resolveTrustedBackendPushIdentity(
    snapshot: DeviceBindingFieldSnapshot?,
    shopToken: ShopDataScopeToken?,
    hardwareSn: String,
    localDeviceType: SyncDeviceType?,
    localIsHost: Boolean?
): BackendPushIdentity? {
    if (snapshot == null || snapshot.bind != true || snapshot.isLocal != false) return null
    val deviceId = snapshot.deviceId?.takeIf { it > 0L } ?: return null
    // Ad displays are always recorded as non-host, while other types need a known host flag.
    val isHost = if (localDeviceType == SyncDeviceType.AD_DISPLAY) {
        false
    } else {
        localIsHost ?: return null
    }
    val shopId = snapshot.shopId?.takeIf { it > 0L } ?: return null
    if (shopToken == null || shopToken.shopId != shopId) return null
    // Both serials are trimmed before the comparison, so " ABC" matches "ABC", and a blank serial
    // on either side rejects.
    val snapshotSn = snapshot.sn?.trim()?.takeIf { it.isNotBlank() } ?: return null
    val currentSn = hardwareSn.trim().takeIf { it.isNotBlank() } ?: return null
    if (snapshotSn != currentSn) return null
    // A null local device type yields no identity, and bindingGeneration comes from the live shop
    // token, not from the snapshot.
    return localDeviceType?.let { type ->
        BackendPushIdentity(
            deviceId = deviceId,
            shopId = shopId,
            bindingGeneration = shopToken.generation,
            deviceSn = snapshotSn,
            deviceType = type,
            host = isHost
        )
    }
}
