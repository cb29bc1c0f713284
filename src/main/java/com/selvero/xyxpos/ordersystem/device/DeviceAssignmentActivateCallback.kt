/*
 * Adapts the activity's applyLocalConfig into a plain no-argument callback.
 */
package com.selvero.xyxpos.ordersystem.device

internal class DeviceAssignmentActivateCallback(
    private val activity: DeviceAssignmentActivity
) : () -> Unit {
    override fun invoke() {
        activity.applyLocalConfig()
    }
}
