/*
 * Cancels a payment creation intent: after the shop scope check, the payment id and optional
 * expected order id go to the executor the coordinator builds for this database and token.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal class PaymentCreationMarkCanceledAction(
    private val shopId: Long,
    private val token: ShopDataScopeToken,
    private val database: CoreRoomDatabase,
    private val paymentId: Long,
    private val expectedOrderId: Long?,
) {
    suspend fun execute(): Boolean {
        // A token from another shop throws IllegalArgumentException before any database work.
        require(shopId == token.shopId)
        val executor = PaymentCreationIntentCoordinator.executorFor(database, token)
        return executor.markCanceled(shopId, paymentId, expectedOrderId)
    }
}
