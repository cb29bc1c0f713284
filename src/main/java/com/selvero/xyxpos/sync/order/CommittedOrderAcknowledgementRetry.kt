/*
 * Persists the acknowledgement of a committed order mutation. On any failure other than
 * cancellation, it schedules an outgoing retry for the command and then rethrows.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import java.util.concurrent.CancellationException

/**
 * 补记已提交订单写操作的确认；失败时安排出站重试，然后重新抛出原异常。
 */
internal fun persistCommittedOrderAcknowledgementWithRetry(
    token: ShopDataScopeToken,
    database: CoreRoomDatabase,
    frozen: OrderMutationEnvelope,
    targetSn: String
) {
    try {
        ShopDataScope.requireUnchanged(token)
        OrderSyncTaskService.persistCommittedOrderAcknowledgement(
            database,
            frozen,
            token,
            targetSn
        )
    } catch (e: Exception) {
        // Cancellation is rethrown untouched, so no retry is queued for it.
        if (e is CancellationException) throw e
        try {
            SyncEventLedger.scheduleOutgoingRetry(
                database,
                token,
                frozen.commandId,
                token.shopId
            )
        } catch (retryError: Exception) {
            // A retry failure is attached to the original as suppressed. This is skipped when both
            // are the same instance, because self-suppression throws IllegalArgumentException.
            if (retryError !== e) {
                e.addSuppressed(retryError)
            }
        }
        throw e
    }
}
