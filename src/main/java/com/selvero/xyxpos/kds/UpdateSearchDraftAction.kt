/*
 * Adapts a String callback into the activity's updateSearchDraft, forwarding the draft text as
 * given.
 */
package com.selvero.xyxpos.kds

internal class UpdateSearchDraftAction(private val activity: KdsActivity) : (String) -> Unit {
    override fun invoke(draft: String) {
        activity.updateSearchDraft(draft)
    }
}
