/*
 * Forwards each DiningQueueVoice this callback gets to the activity's saveVoice method.
 */
package com.selvero.xyxpos.pos.diningqueue

private class PageContentSaveVoice(private val activity: DiningQueueActivity) :
    (DiningQueueVoice) -> Unit {
    override fun invoke(voice: DiningQueueVoice) = activity.saveVoice(voice)
}
