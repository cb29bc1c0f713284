/*
 * Decides whether an initial import is required for a shop token, then confirms the shop scope is
 * unchanged.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.core.data.db.InitialDataImportStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun ActivationActivity.requiresImportForShopToken(
    blockForInitialSync: Boolean,
    token: ShopDataScopeToken,
): Boolean {
    // Because of short-circuiting, the pending-import store is not queried when
    // blockForInitialSync is true.
    val requires = blockForInitialSync ||
        InitialDataImportStore.pending(context = this, shopId = token.shopId)
    ShopDataScope.requireUnchanged(token)
    return requires
}
