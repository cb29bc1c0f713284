/*
 * Wraps PickupActivity.closeScan as a no-argument function object.
 */
package com.selvero.xyxpos.pos.pickup

internal class CloseScanCallback(
    private val activity: PickupActivity,
) : () -> Unit {
    override fun invoke() {
        activity.closeScan()
    }
}
