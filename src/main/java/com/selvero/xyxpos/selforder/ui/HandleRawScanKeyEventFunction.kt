/*
 * Forwards each raw scanned string to the activity's member-scan handler.
 */
package com.selvero.xyxpos.selforder.ui

private class HandleRawScanKeyEventFunction(
    private val activity: SelfOrderActivity,
) : (String) -> Unit {
    override fun invoke(raw: String) {
        activity.handleRawMemberScan(raw)
    }
}
