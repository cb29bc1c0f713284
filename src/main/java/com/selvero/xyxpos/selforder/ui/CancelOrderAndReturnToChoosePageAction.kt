/*
 * Function object that forwards each call to the activity's cancelOrderAndReturnToChoosePage.
 */
package com.selvero.xyxpos.selforder.ui

private class CancelOrderAndReturnToChoosePageAction(
    private val activity: SelfPayTypeActivity
) : () -> Unit {
    override fun invoke() {
        activity.cancelOrderAndReturnToChoosePage()
    }
}
