/*
 * Wraps the activity's enterSelfService as a no-argument function object.
 */
package com.selvero.xyxpos.pos.diningqueue

private class PageContentEnterSelfService(private val activity: DiningQueueActivity) : () -> Unit {
    override fun invoke() = activity.enterSelfService()
}
