/*
 * Takes a token of the current shop data scope for later comparison.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal fun captureShopToken(): ShopDataScopeToken =
    ShopDataScope.captureToken()
