/*
 * Another no-argument callback that calls the activity's applyLocalConfig.
 */
package com.selvero.xyxpos.ordersystem.device

internal class DevicePurposeConfirmCallback(
    private val activity: DeviceAssignmentActivity
) : () -> Unit {
    override fun invoke() {
        activity.applyLocalConfig()
    }
}
