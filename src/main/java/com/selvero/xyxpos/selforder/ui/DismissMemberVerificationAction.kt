/*
 * Function object that forwards each call to the activity's dismissMemberVerification.
 */
package com.selvero.xyxpos.selforder.ui

private class DismissMemberVerificationAction(
    private val activity: SelfPayTypeActivity
) : () -> Unit {
    override fun invoke() {
        activity.dismissMemberVerification()
    }
}
