/*
 * Function object that forwards each call to the activity's confirmFrontPay.
 */
package com.selvero.xyxpos.selforder.ui

private class ConfirmFrontPayAction(
    private val activity: SelfPayTypeActivity
) : () -> Unit {
    override fun invoke() {
        activity.confirmFrontPay()
    }
}
