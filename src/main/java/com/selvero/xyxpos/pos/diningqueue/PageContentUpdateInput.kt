/*
 * Forwards each DiningQueueInput this callback receives to the activity's updateInput method.
 */
package com.selvero.xyxpos.pos.diningqueue

private class PageContentUpdateInput(private val activity: DiningQueueActivity) :
    (DiningQueueInput) -> Unit {
    override fun invoke(input: DiningQueueInput) = activity.updateInput(input)
}
