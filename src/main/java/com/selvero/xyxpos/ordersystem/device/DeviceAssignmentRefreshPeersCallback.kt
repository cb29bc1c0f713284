/*
 * Adapts the activity's refreshPeers into a plain no-argument callback.
 */
package com.selvero.xyxpos.ordersystem.device

internal class DeviceAssignmentRefreshPeersCallback(
    private val activity: DeviceAssignmentActivity
) : () -> Unit {
    override fun invoke() {
        activity.refreshPeers()
    }
}
