/*
 * Filters local device records for upload and checks them against the backend's list, matched by
 * serial number. The host must appear there with the same ID, and the local records are then split
 * into matching-ID and changed-identity groups.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo

internal fun List<CoreDeviceRuntimeInfo>.filterAssignedDevicesForUpload(): List<CoreDeviceRuntimeInfo> {
    return filter { device ->
        !device.unbindPending &&
            device.isHost != null &&
            BackendDeviceType.fromValue(device.deviceTypeCode) != null
    }
}

internal fun selectAuthoritativeDeviceUpload(
    local: List<CoreDeviceRuntimeInfo>,
    backend: List<DeviceRemoteInfo>,
    hostSn: String,
): AuthoritativeDeviceUploadSelection {
    // If the backend lists a serial twice, the last entry wins.
    val authoritativeBySn = backend.associateBy(DeviceRemoteInfo::sn)
    // singleOrNull yields null when the host serial appears zero or several times locally, which
    // makes the require fail.
    val currentDevice = local.singleOrNull { device -> device.sn == hostSn }
    require(
        currentDevice?.deviceId != null &&
            currentDevice.deviceId == authoritativeBySn[hostSn]?.id,
    ) {
        "当前主机不在后台店铺设备名单或绑定 ID 不一致 " +
            "sn=$hostSn localId=${currentDevice?.deviceId} " +
            "backendId=${authoritativeBySn[hostSn]?.id}"
    }
    val acceptedDevices = mutableListOf<CoreDeviceRuntimeInfo>()
    val rejectedDevices = mutableListOf<CoreDeviceRuntimeInfo>()
    local.forEach { device ->
        val remote = authoritativeBySn[device.sn]
        // Devices the backend does not list are left out of both results.
        if (remote == null) {
            return@forEach
        }
        if (remote.id == device.deviceId) {
            acceptedDevices += device
        } else {
            rejectedDevices += device
        }
    }
    return AuthoritativeDeviceUploadSelection(
        accepted = acceptedDevices,
        changedIdentity = rejectedDevices,
    )
}
