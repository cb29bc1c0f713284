/*
 * Recovers a committed order mutation in two steps, both aimed at the envelope's sourceSn:
 * compensateCommittedOrderMutation, then persistCommittedOrderAcknowledgement. validateRecovery
 * runs before each step. On any failure other than cancellation, it schedules an outgoing retry of
 * the envelope's commandId in SyncEventLedger and rethrows the original error.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun localCommittedOrderRecoveryAttempt(
    validateRecovery: () -> Unit,
    source: CommittedMutationPublicationSource,
    envelope: OrderMutationEnvelope,
    receipt: OrderMutationCommitResult,
    notifyNewApproval: Boolean,
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
) {
    try {
        validateRecovery()
        OrderSyncTaskService.compensateCommittedOrderMutation(
            source = source,
            targetSn = envelope.sourceSn,
            envelope = envelope,
            receipt = receipt,
            notifyNewApproval = notifyNewApproval,
        )
        // The cancellation check and the second validation keep the acknowledgement from being
        // persisted if the caller was cancelled or recovery became invalid during the first call.
        coroutineContext.ensureActive()
        validateRecovery()
        OrderSyncTaskService.persistCommittedOrderAcknowledgement(
            database = database,
            envelope = envelope,
            token = token,
            targetSn = envelope.sourceSn,
        )
    } catch (error: Exception) {
        // This is the type coroutine cancellation uses, so a cancelled attempt is rethrown without
        // scheduling a retry.
        if (error is CancellationException) {
            throw error
        }
        try {
            SyncEventLedger.scheduleOutgoingRetry(database, token, envelope.commandId, token.shopId)
        } catch (retryError: Exception) {
            // The original error is still the one thrown, and the retry failure is only attached
            // to it. The identity check avoids addSuppressed on itself, which Throwable rejects.
            if (retryError !== error) {
                error.addSuppressed(retryError)
            }
        }
        throw error
    }
}
