/*
 * Appends persisted known devices to a runtime device list without repeating an sn. Known devices
 * are skipped if their sn is blank, is the local sn, or is already in the runtime list. For a
 * repeated sn only the first is kept, becoming a non-local row with an empty type, null isHost and
 * online state taken from onlineSns.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.CoreOnlineDeviceInfo

fun mergePersistedKnownDevices(
    runtimeDevices: List<CoreDeviceRuntimeInfo>,
    knownDevices: List<CoreOnlineDeviceInfo>,
    onlineSns: Set<String>,
    localSn: String,
): List<CoreDeviceRuntimeInfo> {
    val knownInRuntime = runtimeDevices.mapTo(linkedSetOf()) { it.sn }
    val persisted = knownDevices.asSequence()
        .filter { it.sn.isNotBlank() }
        .filterNot { localSn.isNotBlank() && it.sn == localSn }
        .filterNot { it.sn in knownInRuntime }
        .distinctBy { it.sn }
        .map {
            CoreDeviceRuntimeInfo(
                sn = it.sn,
                deviceId = it.deviceId,
                displayName = it.displayName,
                deviceTypeCode = "",
                ipText = it.ipText,
                isHost = null,
                isLocal = false,
                isOnline = it.sn in onlineSns,
            )
        }
        .toList()
    // Runtime rows keep their order and come before the appended ones.
    return runtimeDevices + persisted
}
