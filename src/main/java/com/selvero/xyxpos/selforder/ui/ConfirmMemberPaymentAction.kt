/*
 * Function object that forwards each call to the activity's confirmMemberPayment.
 */
package com.selvero.xyxpos.selforder.ui

private class ConfirmMemberPaymentAction(
    private val activity: SelfPayTypeActivity
) : () -> Unit {
    override fun invoke() {
        activity.confirmMemberPayment()
    }
}
