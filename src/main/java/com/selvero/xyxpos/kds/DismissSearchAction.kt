/*
 * Function object that forwards a no-argument callback to the activity's dismissSearch.
 */
package com.selvero.xyxpos.kds

internal class DismissSearchAction(private val activity: KdsActivity) : () -> Unit {
    override fun invoke() {
        activity.dismissSearch()
    }
}
