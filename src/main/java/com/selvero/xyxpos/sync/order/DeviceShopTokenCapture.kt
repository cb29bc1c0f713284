/*
 * Adapts a ShopDataScope into a function that captures its current token on every call, returning
 * null when there is none.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

private class DeviceShopTokenCapture(
    private val scope: ShopDataScope
) : () -> ShopDataScopeToken? {
    override fun invoke(): ShopDataScopeToken? = scope.captureTokenOrNull()
}
