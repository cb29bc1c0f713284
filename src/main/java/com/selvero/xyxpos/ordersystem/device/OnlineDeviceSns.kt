/*
 * Lists serial numbers of devices known to the online store that have a device id.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore

internal fun readOnlineDeviceSns(): List<String?> =
    CoreDeviceOnlineStore.loadKnownDevices(DeviceDirectoryRepository.context)
        .filter { info -> info.deviceId != null }
        .map { info -> info.sn }
