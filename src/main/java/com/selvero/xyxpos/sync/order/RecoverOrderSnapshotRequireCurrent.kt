/*
 * Wraps a request context's requireCurrent check as a no-argument function value.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

private class RecoverOrderSnapshotRequireCurrent(private val receiver: DeviceControlRequestContext) : () -> Unit {
    override fun invoke() = receiver.requireCurrent()
}
