/*
 * Adapts the activity's openMasterDeviceList into a plain no-argument callback.
 */
package com.selvero.xyxpos.ordersystem.device

internal class DeviceAssignmentOpenMasterDeviceListCallback(
    private val activity: DeviceAssignmentActivity
) : () -> Unit {
    override fun invoke() {
        activity.openMasterDeviceList()
    }
}
