/*
 * Implements the core payment-session coordinator by forwarding acquire and release for an order
 * and session id directly to OrderSyncTaskService. The expected shop token goes along with each
 * call, and the adapter keeps no state.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionAcquireResult
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionCoordinator
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

class OrderPaymentSessionCoordinatorAdapter : OrderPaymentSessionCoordinator {
    override suspend fun acquire(
        orderId: Long,
        sessionId: String,
        request: OrderPaymentSessionRequest,
        expectedShopToken: ShopDataScopeToken
    ): OrderPaymentSessionAcquireResult =
        OrderSyncTaskService.acquireOrderPaymentSession(orderId, sessionId, request, expectedShopToken)

    /**
     * The Boolean from the service is returned unchanged.
     */
    override suspend fun release(
        orderId: Long,
        sessionId: String,
        expectedShopToken: ShopDataScopeToken
    ): Boolean =
        OrderSyncTaskService.releaseOrderPaymentSession(orderId, sessionId, expectedShopToken)
}
