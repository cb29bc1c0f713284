package com.selvero.xyxpos.ordersystem.device

/**
 * Every invocation calls refreshPeers on the held activity; nothing here limits repeated calls.
 */
internal class DeviceAssignmentPageContent7RefreshPeers(
    private val activity: DeviceAssignmentActivity
) : () -> Unit {
    override fun invoke() {
        activity.refreshPeers()
    }
}
