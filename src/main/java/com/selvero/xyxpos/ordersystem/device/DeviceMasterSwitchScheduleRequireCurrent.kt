/*
 * No-argument function object that calls requireCurrent on the captured control request context
 * each time it is invoked.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

internal class DeviceMasterSwitchScheduleRequireCurrent(
    private val request: DeviceControlRequestContext
) : () -> Unit {
    override fun invoke() {
        request.requireCurrent()
    }
}
