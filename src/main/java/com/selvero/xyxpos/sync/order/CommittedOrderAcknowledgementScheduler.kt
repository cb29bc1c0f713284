/*
 * Runs the acknowledgement-with-retry step on the IO dispatcher, which moves its database writes
 * off the calling thread. Its exceptions, including the rethrown original, reach the suspending
 * caller.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun scheduleCommittedOrderAcknowledgement(
    token: ShopDataScopeToken,
    database: CoreRoomDatabase,
    frozen: OrderMutationEnvelope,
    targetSn: String
) {
    withContext(Dispatchers.IO) {
        persistCommittedOrderAcknowledgementWithRetry(
            token,
            database,
            frozen,
            targetSn
        )
    }
}
