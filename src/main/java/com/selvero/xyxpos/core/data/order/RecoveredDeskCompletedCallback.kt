package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/** Recovered-desk completion callback that re-validates the shop token. */
private class RecoveredDeskCompletedCallback(private val token: ShopDataScopeToken) : () -> Unit {
    override fun invoke() {
        // Recovered projections check only the shop token, because no execution context is
        // captured.
        OrderSyncBridge.validateRecoveredLocalProjection(token)
    }
}
