/*
 * Wraps PickupActivity.refreshQueue as a no-argument function object.
 */
package com.selvero.xyxpos.pos.pickup

internal class RefreshQueueCallback(
    private val activity: PickupActivity,
) : () -> Unit {
    override fun invoke() {
        activity.refreshQueue()
    }
}
