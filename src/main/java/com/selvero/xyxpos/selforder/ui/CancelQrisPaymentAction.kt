/*
 * Function object that forwards each call to the activity's cancelQrisPayment.
 */
package com.selvero.xyxpos.selforder.ui

private class CancelQrisPaymentAction(
    private val activity: SelfPayTypeActivity
) : () -> Unit {
    override fun invoke() {
        activity.cancelQrisPayment()
    }
}
