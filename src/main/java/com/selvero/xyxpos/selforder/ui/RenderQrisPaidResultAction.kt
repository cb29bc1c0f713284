/*
 * Exposes the activity's renderQrisPaidResult as a no-argument function, either through a wrapper
 * class or through a bound function reference.
 */
package com.selvero.xyxpos.selforder.ui

private class RenderQrisPaidResultAction(
    private val activity: SelfPayTypeActivity
) : () -> Unit {
    override fun invoke() {
        activity.renderQrisPaidResult()
    }
}

private fun SelfPayTypeActivity.renderQrisPaidResultAction(): () -> Unit = ::renderQrisPaidResult
