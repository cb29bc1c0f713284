/*
 * Calls the activity's openTerminalSettings each time this no-argument callback is invoked.
 */
package com.selvero.xyxpos.pos.diningqueue

private class TopBarLeadingMenuOpenTerminalSettings(private val activity: DiningQueueActivity) :
    () -> Unit {
    override fun invoke() = activity.openTerminalSettings()
}
