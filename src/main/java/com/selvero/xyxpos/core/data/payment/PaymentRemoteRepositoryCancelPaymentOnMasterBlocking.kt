/*
 * Records a payment cancel through PaymentCreationIntentCoordinator and hands its Boolean back to
 * callers that cannot suspend.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import kotlinx.coroutines.runBlocking

internal fun PaymentRemoteRepository.cancelPaymentOnMasterBlocking(
    paymentId: Long,
    expectedShopId: Long,
    token: ShopDataScopeToken,
    database: CoreRoomDatabase
): Boolean {
    // Blocks the calling thread until the cancel intent has been recorded
    return runBlocking {
        // The shop id comes before the payment id here, and swapping the two Longs would still
        // compile.
        PaymentCreationIntentCoordinator.markCanceled(expectedShopId, paymentId, database = database, token = token)
    }
}
