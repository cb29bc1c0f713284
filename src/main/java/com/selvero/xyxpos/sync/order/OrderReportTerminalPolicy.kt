/*
 * Orders may be reported only from a known device type that is not SUB_DEVICE.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.model.SyncDeviceType

object OrderReportTerminalPolicy {
    fun canReportOrders(deviceType: SyncDeviceType?): Boolean {
        return deviceType != null && deviceType != SyncDeviceType.SUB_DEVICE
    }
}
