/*
 * Releases an order's payment session via the sync bridge for this session id and shop token,
 * returning the bridge's result.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

suspend fun releaseRemotePaymentSession(
    orderId: Long,
    shopToken: ShopDataScopeToken,
    sessionId: String
): Boolean {
    return OrderSyncBridge.releasePaymentSession(
        orderId = orderId,
        sessionId = sessionId,
        expectedShopToken = shopToken
    )
}
