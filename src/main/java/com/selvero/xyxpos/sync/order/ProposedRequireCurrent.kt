/*
 * Wraps a request context as a no-argument function that calls requireCurrent on every invocation.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

private class ProposedRequireCurrent(
    private val receiver: DeviceControlRequestContext
) : () -> Unit {
    override fun invoke() {
        this.receiver.requireCurrent()
    }
}
