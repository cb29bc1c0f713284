package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/** Recovered-master completion callback that re-validates the shop token. */
private class RecoveredMasterCompletedCallback(private val token: ShopDataScopeToken) : () -> Unit {
    override fun invoke() {
        // This is the same token-only check as the other recovered callbacks, and it runs at
        // completion.
        OrderSyncBridge.validateRecoveredLocalProjection(token)
    }
}
