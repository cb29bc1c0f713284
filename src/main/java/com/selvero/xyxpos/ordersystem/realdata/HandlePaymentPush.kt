/*
 * Checks the shop data scope token, then hands a backend push message to the serialized payment
 * handler and returns its Boolean.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.push.BackendPushMessage

private suspend fun handlePaymentPush(
    token: ShopDataScopeToken,
    message: BackendPushMessage
): Boolean {
    // Stays ahead of the handler call so the scope check comes first.
    ShopDataScope.requireUnchanged(token)
    return RealDataPushPaymentHandler.handleSerialized(message, token)
}
