/*
 * Calls the activity's goHome whenever this no-argument function object is invoked.
 */
package com.selvero.xyxpos.pos.diningqueue

private class TopBarLeadingGoHome(private val activity: DiningQueueActivity) : () -> Unit {
    override fun invoke() = activity.goHome()
}
