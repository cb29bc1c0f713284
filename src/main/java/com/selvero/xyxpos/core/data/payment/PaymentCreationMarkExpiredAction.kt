/*
 * Marks a payment creation intent expired, passing an evidence reference to the executor the
 * coordinator builds for this database and token.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal class PaymentCreationMarkExpiredAction(
    private val shopId: Long,
    private val token: ShopDataScopeToken,
    private val database: CoreRoomDatabase,
    private val paymentId: Long,
    private val evidenceReference: String,
) {
    suspend fun execute(): Boolean {
        // A token for a different shop fails fast with IllegalArgumentException.
        require(shopId == token.shopId)
        val executor = PaymentCreationIntentCoordinator.executorFor(database, token)
        return executor.markExpired(shopId, paymentId, evidenceReference)
    }
}
