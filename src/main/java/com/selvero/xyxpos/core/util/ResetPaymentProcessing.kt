/*
 * Cleans up after a failed payment. It checks that the handle belongs to the token's shop, then
 * releases the session locally under the gate keyed by shop and order. Afterwards it refreshes
 * that order's table caches.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionHandle
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

suspend fun resetPaymentProcessing(
    shopToken: ShopDataScopeToken,
    handle: OrderPaymentSessionHandle,
    paymentDatabase: CoreRoomDatabase
) {
    // A shop mismatch throws IllegalArgumentException before any lock or release.
    require(shopToken.shopId == handle.shopId) { "支付失败清理会话店铺不匹配" }
    val orderId = handle.orderId
    val sessionKey = OrderUtil.PaymentSessionKey(shopToken.shopId, orderId)
    OrderUtil.paymentStateGate.runExclusive(sessionKey) {
        OrderUtil.releasePaymentSessionIfOwned(
            paymentDatabase,
            orderId,
            shopToken,
            localOnly = true,
            expectedSessionId = handle.sessionId,
        )
    }
    OrderUtil.refreshCommittedTableCaches(
        action = "reset_payment_session",
        token = shopToken,
        orderIds = listOf(orderId),
    )
}
