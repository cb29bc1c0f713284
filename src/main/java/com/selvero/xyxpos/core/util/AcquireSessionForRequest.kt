/*
 * Forwards a fresh payment-session acquisition for an order to OrderSyncBridge, passing the
 * caller's shop scope token through unchanged.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionAcquireResult
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * The bridge takes session id and request before the shop token, so this wrapper reorders them.
 */
suspend fun acquireSessionForRequest(
    orderId: Long,
    shopToken: ShopDataScopeToken,
    sessionId: String,
    request: OrderPaymentSessionRequest
): OrderPaymentSessionAcquireResult = OrderSyncBridge.acquirePaymentSession(orderId, sessionId, request, shopToken)
