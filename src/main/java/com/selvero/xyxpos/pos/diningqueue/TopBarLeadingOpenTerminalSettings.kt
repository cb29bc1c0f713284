/*
 * Invokes the activity's openTerminalSettings whenever this parameterless function object is
 * called.
 */
package com.selvero.xyxpos.pos.diningqueue

private class TopBarLeadingOpenTerminalSettings(private val activity: DiningQueueActivity) :
    () -> Unit {
    override fun invoke() = activity.openTerminalSettings()
}
