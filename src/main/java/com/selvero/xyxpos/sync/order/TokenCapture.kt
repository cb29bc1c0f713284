/*
 * Wraps a shop data scope so that calling it returns that scope's captured token, or null.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

private class TokenCapture(private val receiver: ShopDataScope) : () -> ShopDataScopeToken? {
    override operator fun invoke(): ShopDataScopeToken? = receiver.captureTokenOrNull()
}
