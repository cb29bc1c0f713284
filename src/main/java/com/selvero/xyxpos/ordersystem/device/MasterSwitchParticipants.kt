/*
 * Keeps only the devices that have no pending unbind and whose type code differs from
 * BackendDeviceType.AD's value.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo

internal fun masterSwitchParticipants(
    devices: List<CoreDeviceRuntimeInfo>
): List<CoreDeviceRuntimeInfo> {
    return devices.filter { device ->
        !device.unbindPending && device.deviceTypeCode != BackendDeviceType.AD.value
    }
}
