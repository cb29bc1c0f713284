package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Committed-desk completion callback that re-validates the execution and the
 * shop token before the projection is published.
 */
private class CommittedDesksCompletedCallback(
    private val validateExecution: () -> Unit,
    private val token: ShopDataScopeToken
) : () -> Unit {
    override fun invoke() {
        // Checked when the callback fires rather than when it is built, so a shop change after
        // scheduling is still caught.
        OrderSyncBridge.validatePublishedDeskProjection(validateExecution, token)
    }
}
