/*
 * Wraps a receiver as a no-argument function that casts it to DeviceControlRequestContext and
 * calls requireCurrent.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

internal class DeviceControlRequireCurrentFunction(
    private val receiver: Any
) : () -> Unit {
    override fun invoke() {
        (receiver as DeviceControlRequestContext).requireCurrent()
    }
}
