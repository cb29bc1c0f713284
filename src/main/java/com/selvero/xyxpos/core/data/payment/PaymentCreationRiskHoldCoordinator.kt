/*
 * Declares suspend operations that place or lift an order's payment-creation risk hold, each
 * checked against an expected shop scope token and returning a Boolean.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

interface PaymentCreationRiskHoldCoordinator {
    suspend fun upsert(
        hold: PaymentCreationRiskHold,
        expectedShopToken: ShopDataScopeToken,
    ): Boolean

    suspend fun clear(
        orderId: Long,
        clearance: PaymentCreationRiskHoldClearance,
        expectedShopToken: ShopDataScopeToken,
    ): Boolean
}
