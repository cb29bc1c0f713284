/*
 * Function object that forwards each call to the activity's dismissPaymentResult.
 */
package com.selvero.xyxpos.selforder.ui

private class DismissPaymentResultAction(
    private val activity: SelfPayTypeActivity
) : () -> Unit {
    override fun invoke() {
        activity.dismissPaymentResult()
    }
}
