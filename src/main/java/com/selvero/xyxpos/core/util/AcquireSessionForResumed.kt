/*
 * Re-acquires a payment session for an order from a stored local commit authorization by
 * delegating to OrderSyncBridge.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalCommitAuthorization
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionAcquireResult
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

suspend fun acquireSessionForResumed(
    orderId: Long,
    resumed: OrderPaymentLocalCommitAuthorization,
    shopToken: ShopDataScopeToken
): OrderPaymentSessionAcquireResult {
    // Session id and request both come from the resumed authorization, so the bridge receives
    // exactly the values recorded in it.
    return OrderSyncBridge.acquirePaymentSession(orderId, resumed.sessionId, resumed.paymentRequest, shopToken)
}
