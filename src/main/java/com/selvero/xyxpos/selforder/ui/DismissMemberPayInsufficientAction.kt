/*
 * Function object that forwards each call to the activity's dismissMemberPayInsufficient.
 */
package com.selvero.xyxpos.selforder.ui

private class DismissMemberPayInsufficientAction(
    private val activity: SelfPayTypeActivity
) : () -> Unit {
    override fun invoke() {
        activity.dismissMemberPayInsufficient()
    }
}
