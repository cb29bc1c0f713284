/*
 * Function object that forwards a no-argument callback to the activity's toggleSearch.
 */
package com.selvero.xyxpos.kds

internal class ToggleSearchAction(private val activity: KdsActivity) : () -> Unit {
    override fun invoke() {
        activity.toggleSearch()
    }
}
