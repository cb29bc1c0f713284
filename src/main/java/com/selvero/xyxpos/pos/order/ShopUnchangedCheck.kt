/*
 * Checks the shop data scope against a captured token and returns the Long that
 * ShopDataScope.requireUnchanged gives.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal fun requireShopUnchanged(lockShopToken: ShopDataScopeToken): Long {
    return ShopDataScope.requireUnchanged(lockShopToken)
}
