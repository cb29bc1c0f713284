/*
 * Moves the blocking cancel path onto the IO dispatcher, so suspending callers can cancel a
 * payment without blocking their own thread.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PaymentRemoteRepository.cancelPaymentOnMaster(
    paymentId: Long,
    expectedShopId: Long,
    token: ShopDataScopeToken,
    database: CoreRoomDatabase
): Boolean {
    // The Boolean from the blocking call is returned unchanged.
    return withContext(Dispatchers.IO) {
        cancelPaymentOnMasterBlocking(paymentId, expectedShopId, token, database)
    }
}
