/*
 * Invokes the activity's openScreenSettings whenever this parameterless function object is called.
 */
package com.selvero.xyxpos.pos.diningqueue

private class TopBarLeadingOpenScreenSettings(private val activity: DiningQueueActivity) :
    () -> Unit {
    override fun invoke() = activity.openScreenSettings()
}
