/*
 * Function object that forwards each call to the activity's dismissQrisDialog.
 */
package com.selvero.xyxpos.selforder.ui

private class DismissQrisDialogAction(
    private val activity: SelfPayTypeActivity
) : () -> Unit {
    override fun invoke() {
        activity.dismissQrisDialog()
    }
}
