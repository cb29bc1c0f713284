/*
 * Contract for taking and returning a per-order payment session, with each call checked against an
 * expected shop token; acquire reports denial as a value rather than throwing.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

interface OrderPaymentSessionCoordinator {
    suspend fun acquire(
        orderId: Long,
        sessionId: String,
        request: OrderPaymentSessionRequest,
        expectedShopToken: ShopDataScopeToken
    ): OrderPaymentSessionAcquireResult

    suspend fun release(
        orderId: Long,
        sessionId: String,
        expectedShopToken: ShopDataScopeToken
    ): Boolean
}
