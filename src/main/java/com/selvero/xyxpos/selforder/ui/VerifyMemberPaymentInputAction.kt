/*
 * Function object that forwards each call to the activity's verifyMemberPaymentInput.
 */
package com.selvero.xyxpos.selforder.ui

private class VerifyMemberPaymentInputAction(
    private val activity: SelfPayTypeActivity
) : () -> Unit {
    override fun invoke() {
        activity.verifyMemberPaymentInput()
    }
}
