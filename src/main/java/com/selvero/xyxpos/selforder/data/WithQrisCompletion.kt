/*
 * Runs a QRIS completion block only after confirming the shop scope still matches the token, then
 * passes that token on.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun <T> withQrisCompletion(
    token: ShopDataScopeToken,
    block: suspend (ShopDataScopeToken) -> T,
): T {
    ShopDataScope.requireUnchanged(token)
    return block(token)
}
