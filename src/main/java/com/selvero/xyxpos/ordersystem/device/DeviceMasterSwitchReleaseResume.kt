/*
 * Function object that hands each control request it receives to the captured
 * MasterSwitchReleaseQueue through its resume method.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

internal class DeviceMasterSwitchReleaseResume(
    private val queue: MasterSwitchReleaseQueue
) : (DeviceControlRequestContext) -> Unit {
    override fun invoke(request: DeviceControlRequestContext) {
        queue.resume(request)
    }
}
