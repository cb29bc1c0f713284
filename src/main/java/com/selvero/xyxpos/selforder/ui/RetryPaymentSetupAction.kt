/*
 * Function object that forwards each call to the activity's retryPaymentSetup.
 */
package com.selvero.xyxpos.selforder.ui

private class RetryPaymentSetupAction(
    private val activity: SelfPayTypeActivity
) : () -> Unit {
    override fun invoke() {
        activity.retryPaymentSetup()
    }
}
