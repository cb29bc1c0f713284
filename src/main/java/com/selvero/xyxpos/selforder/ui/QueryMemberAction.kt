/*
 * Function object that forwards each call to the activity's queryMember.
 */
package com.selvero.xyxpos.selforder.ui

private class QueryMemberAction(
    private val activity: SelfPayTypeActivity
) : () -> Unit {
    override fun invoke() {
        activity.queryMember()
    }
}
