/*
 * Turns a no-argument invocation into a call to the activity's goHome.
 */
package com.selvero.xyxpos.pos.diningqueue

private class PageContentGoHome(private val activity: DiningQueueActivity) : () -> Unit {
    override fun invoke() = activity.goHome()
}
