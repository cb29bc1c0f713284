/*
 * Fills gaps in a fresh device record from a saved record with the same sn, and otherwise returns
 * the current record unchanged. Id, name and type fall back whenever they are missing; isHost and
 * appVersion fall back only while the device is offline.
 */
package com.selvero.xyxpos.core.device

fun mergeDeviceIdentity(
    current: CoreDeviceRuntimeInfo,
    saved: CoreDeviceRuntimeInfo?
): CoreDeviceRuntimeInfo {
    if (saved == null || current.sn != saved.sn) return current
    return current.copy(
        deviceId = current.deviceId ?: saved.deviceId,
        displayName = current.displayName.ifBlank { saved.displayName },
        deviceTypeCode = current.deviceTypeCode.ifBlank { saved.deviceTypeCode },
        isHost = if (current.isOnline) current.isHost else current.isHost ?: saved.isHost,
        appVersion = if (current.isOnline) {
            current.appVersion
        } else {
            current.appVersion.ifBlank { saved.appVersion }
        }
    )
}
