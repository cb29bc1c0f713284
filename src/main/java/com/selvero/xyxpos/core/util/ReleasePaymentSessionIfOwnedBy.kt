/*
 * Releases an order's payment session through the sync bridge, checked against the given session
 * id and shop token, and returns the bridge's Boolean result.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

suspend fun releasePaymentSessionIfOwnedBy(
    orderId: Long,
    expectedShopToken: ShopDataScopeToken,
    sessionId: String
): Boolean {
    return OrderSyncBridge.releasePaymentSession(
        orderId = orderId,
        sessionId = sessionId,
        expectedShopToken = expectedShopToken
    )
}
