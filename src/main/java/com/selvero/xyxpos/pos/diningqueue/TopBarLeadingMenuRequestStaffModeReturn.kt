/*
 * Calls the activity's requestStaffModeReturn each time this no-argument callback is invoked.
 */
package com.selvero.xyxpos.pos.diningqueue

private class TopBarLeadingMenuRequestStaffModeReturn(private val activity: DiningQueueActivity) :
    () -> Unit {
    override fun invoke() = activity.requestStaffModeReturn()
}
