/*
 * Function object that forwards a no-argument callback to the activity's submitSearch.
 */
package com.selvero.xyxpos.kds

internal class SubmitSearchAction(private val activity: KdsActivity) : () -> Unit {
    override fun invoke() {
        activity.submitSearch()
    }
}
