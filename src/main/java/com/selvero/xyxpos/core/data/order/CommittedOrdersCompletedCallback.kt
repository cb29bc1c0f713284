package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Committed-order completion callback that re-validates the execution and the
 * shop token before the projection is published.
 */
private class CommittedOrdersCompletedCallback(
    private val validateExecution: () -> Unit,
    private val token: ShopDataScopeToken
) : () -> Unit {
    override fun invoke() {
        // Uses the same validation entry point as the committed-desk callback, and the check runs
        // at completion time.
        OrderSyncBridge.validatePublishedDeskProjection(validateExecution, token)
    }
}
