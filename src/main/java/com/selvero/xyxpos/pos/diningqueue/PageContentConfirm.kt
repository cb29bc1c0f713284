/*
 * Forwards each DiningQueuePrompt this callback receives straight to the activity's confirm
 * method.
 */
package com.selvero.xyxpos.pos.diningqueue

private class PageContentConfirm(private val activity: DiningQueueActivity) :
    (DiningQueuePrompt) -> Unit {
    override fun invoke(prompt: DiningQueuePrompt) = activity.confirm(prompt)
}
