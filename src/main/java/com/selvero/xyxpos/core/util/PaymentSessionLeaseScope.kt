/*
 * Runs PaymentSessionLeaseBlock inside OrderUtil.paymentStateGate, keyed by shop id and order id.
 * The registry lookup, reservation and remote grant for one order all happen within that gate's
 * block.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal class PaymentSessionLeaseScope(
    private val shopToken: ShopDataScopeToken,
    private val orderId: Long,
    private val paymentDatabase: CoreRoomDatabase
) {
    suspend operator fun invoke() {
        OrderUtil.paymentStateGate.runExclusive(
            OrderUtil.PaymentSessionKey(
                shopId = shopToken.shopId,
                orderId = orderId
            )
        ) {
            PaymentSessionLeaseBlock(
                paymentDatabase = paymentDatabase,
                shopToken = shopToken,
                orderId = orderId
            ).invoke()
        }
    }
}
