package com.selvero.xyxpos.selforder.ui

/**
 * A bound reference that renders on this activity each time it is called.
 */
private fun SelfPayTypeActivity.renderQrisPaidResultAction(): () -> Unit = ::renderQrisPaidResult
