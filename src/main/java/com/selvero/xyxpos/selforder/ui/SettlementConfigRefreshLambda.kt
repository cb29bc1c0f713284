/*
 * Pairs a revision captured at construction with the activity's settlement-config refresh of the
 * order confirmation, to run later.
 */
package com.selvero.xyxpos.selforder.ui

private class SettlementConfigRefreshLambda(
    private val activity: SelfOrderActivity,
    private val expectedRevision: Long,
) : suspend () -> Unit {
    override suspend fun invoke() {
        activity.refreshOrderConfirmationForSettlementConfig(expectedRevision)
    }
}
