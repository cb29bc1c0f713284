package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/** Recovered-orders completion callback that re-validates the shop token. */
private class RecoveredOrdersCompletedCallback(private val token: ShopDataScopeToken) : () -> Unit {
    override fun invoke() {
        // The token-only check runs when the callback fires, not when it is created.
        OrderSyncBridge.validateRecoveredLocalProjection(token)
    }
}
