/*
 * Function object that forwards each call to the activity's confirmQrisPayment.
 */
package com.selvero.xyxpos.selforder.ui

private class ConfirmQrisPaymentAction(
    private val activity: SelfPayTypeActivity
) : () -> Unit {
    override fun invoke() {
        activity.confirmQrisPayment()
    }
}
