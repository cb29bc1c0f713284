/*
 * Function object that forwards a no-argument callback to the activity's clearSearch.
 */
package com.selvero.xyxpos.kds

internal class ClearSearchAction(private val activity: KdsActivity) : () -> Unit {
    override fun invoke() {
        activity.clearSearch()
    }
}
