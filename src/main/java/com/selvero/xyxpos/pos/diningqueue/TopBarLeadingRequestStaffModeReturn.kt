/*
 * Invokes the activity's requestStaffModeReturn whenever this parameterless function object is
 * called.
 */
package com.selvero.xyxpos.pos.diningqueue

private class TopBarLeadingRequestStaffModeReturn(private val activity: DiningQueueActivity) :
    () -> Unit {
    override fun invoke() = activity.requestStaffModeReturn()
}
