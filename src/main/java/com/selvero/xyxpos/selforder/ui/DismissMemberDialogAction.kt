/*
 * Function object that forwards each call to the activity's dismissMemberDialog.
 */
package com.selvero.xyxpos.selforder.ui

private class DismissMemberDialogAction(
    private val activity: SelfPayTypeActivity
) : () -> Unit {
    override fun invoke() {
        activity.dismissMemberDialog()
    }
}
