/*
 * Calls the activity's openScreenSettings each time this no-argument callback is invoked.
 */
package com.selvero.xyxpos.pos.diningqueue

private class TopBarLeadingMenuOpenScreenSettings(private val activity: DiningQueueActivity) :
    () -> Unit {
    override fun invoke() = activity.openScreenSettings()
}
