/*
 * Turns a no-argument invocation into a call to the activity's takeNumber.
 */
package com.selvero.xyxpos.pos.diningqueue

private class PageContentTakeNumber(private val activity: DiningQueueActivity) : () -> Unit {
    override fun invoke() = activity.takeNumber()
}
