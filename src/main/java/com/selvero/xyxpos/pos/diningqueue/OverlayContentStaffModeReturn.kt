/*
 * Adapts a no-argument callback into a call to the activity's confirmStaffModeReturn.
 */
package com.selvero.xyxpos.pos.diningqueue

private class OverlayContentStaffModeReturn(private val activity: DiningQueueActivity) : () -> Unit {
    override fun invoke() = activity.confirmStaffModeReturn()
}
