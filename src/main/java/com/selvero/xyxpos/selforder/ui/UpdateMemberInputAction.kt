/*
 * String-taking function object that passes each value unchanged to the activity's
 * updateMemberInput.
 */
package com.selvero.xyxpos.selforder.ui

private class UpdateMemberInputAction(
    private val activity: SelfPayTypeActivity
) : (String) -> Unit {
    override fun invoke(value: String) {
        activity.updateMemberInput(value)
    }
}
