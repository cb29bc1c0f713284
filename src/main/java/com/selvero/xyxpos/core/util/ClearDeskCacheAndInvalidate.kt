package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

// Clears the desk cache and invalidates the committed table snapshot after a table move.
internal fun clearDeskCacheAndInvalidate(moveScopeToken: ShopDataScopeToken) {
    // Both caches hold desk state, so both are reset after a move.
    DeskInfoUtil.clearCache()
    OrderUtil.invalidateCommittedTableSnapshot(moveScopeToken)
}
