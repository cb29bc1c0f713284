/*
 * Function object that forwards each call to the activity's dismissFrontPayConfirm.
 */
package com.selvero.xyxpos.selforder.ui

private class DismissFrontPayConfirmAction(
    private val activity: SelfPayTypeActivity
) : () -> Unit {
    override fun invoke() {
        activity.dismissFrontPayConfirm()
    }
}
