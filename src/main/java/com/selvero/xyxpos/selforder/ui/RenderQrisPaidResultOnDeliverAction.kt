/*
 * Function object that forwards each call to the activity's renderQrisPaidResult.
 */
package com.selvero.xyxpos.selforder.ui

private class RenderQrisPaidResultOnDeliverAction(
    private val activity: SelfPayTypeActivity
) : () -> Unit {
    override fun invoke() {
        activity.renderQrisPaidResult()
    }
}
