/*
 * String-taking function object that passes each value unchanged to the activity's
 * updateMemberVerificationInput.
 */
package com.selvero.xyxpos.selforder.ui

private class UpdateMemberVerificationInputAction(
    private val activity: SelfPayTypeActivity
) : (String) -> Unit {
    override fun invoke(value: String) {
        activity.updateMemberVerificationInput(value)
    }
}
