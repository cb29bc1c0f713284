/*
 * Wraps the activity's raw member-pay scan handler as a String-to-Unit callback.
 */
package com.selvero.xyxpos.selforder.ui

internal class RawScanKeyEventFunction(
    private val activity: SelfPayTypeActivity
) : (String) -> Unit {
    override fun invoke(raw: String) {
        activity.handleRawMemberPayScan(raw)
    }
}
