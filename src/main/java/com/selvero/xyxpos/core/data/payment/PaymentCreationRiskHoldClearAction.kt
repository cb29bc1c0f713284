/*
 * Clears a payment creation risk hold through OrderSyncBridge, after rejecting a shop id that
 * differs from the token's shop.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal class PaymentCreationRiskHoldClearAction(
    private val token: ShopDataScopeToken,
) {
    suspend fun execute(
        shopId: Long,
        paymentId: Long,
        clearance: PaymentCreationRiskHoldClearance,
    ): Boolean {
        require(shopId == token.shopId) { "支付风险锁解除店铺作用域不匹配" }
        // The shop id is only checked and not forwarded, because the bridge receives the token
        // instead.
        return OrderSyncBridge.clearPaymentCreationRiskHold(paymentId, clearance, token)
    }
}
