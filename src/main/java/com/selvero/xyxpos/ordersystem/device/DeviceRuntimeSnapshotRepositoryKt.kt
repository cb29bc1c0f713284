/*
 * Converts a discovered sync peer into the shared runtime record for a non-local device, with the
 * caller supplying its serial number, backend id and online state.
 */
@file:JvmName("DeviceRuntimeSnapshotRepositoryKt")

package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.sync.model.SyncPeer

internal fun SyncPeer.toCoreRuntimeInfo(
    sn: String,
    deviceId: Long?,
    isOnline: Boolean,
): CoreDeviceRuntimeInfo {
    // The device type code is filled only when the peer reports isHost; a null isHost gives empty
    // text.
    return CoreDeviceRuntimeInfo(
        sn = sn,
        deviceId = deviceId,
        displayName = profile.displayName,
        deviceTypeCode = profile.isHost?.let { profile.deviceType.toBackendDeviceType() }.orEmpty(),
        ipText = buildString {
            append(location.address)
            location.port?.let { append(":").append(it) }
        },
        isHost = profile.isHost,
        isLocal = false,
        isOnline = isOnline,
        appVersion = profile.appVersion,
    )
}
