/*
 * No-argument function object that runs requireCurrent on the captured control request context
 * each time it is invoked.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

internal class DeviceMasterSwitchAttemptRequireCurrent(
    private val request: DeviceControlRequestContext
) : () -> Unit {
    override fun invoke() {
        request.requireCurrent()
    }
}
