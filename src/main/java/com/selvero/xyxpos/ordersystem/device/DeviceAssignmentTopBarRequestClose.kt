/*
 * Adapts the activity's requestClose into a plain no-argument callback.
 */
package com.selvero.xyxpos.ordersystem.device

internal class DeviceAssignmentTopBarRequestClose(
    private val activity: DeviceAssignmentActivity
) : () -> Unit {
    override fun invoke() {
        activity.requestClose()
    }
}
