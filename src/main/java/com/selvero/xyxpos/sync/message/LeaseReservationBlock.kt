/*
 * Reserves the right to process an incoming business message and writes the reservation into a
 * shared reference. With the persistent ledger, the event ledger makes the reservation, and a
 * shared success flag is set for the processed step to read later. Without it, the in-memory
 * reservation result is wrapped instead.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncInboxLeaseReservation
import com.selvero.xyxpos.core.log.CoreLogger

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

internal class LeaseReservationBlock(
    private val leaseReservation: Ref.ObjectRef<SyncInboxLeaseReservation>,
    private val requiresPersistentLedger: Boolean,
    private val manager: BusinessMessageManager,
    private val message: BusinessMessage,
    private val incomingDatabase: CoreRoomDatabase?,
    private val incomingToken: ShopDataScopeToken?,
    private val persistentInboxEventId: String,
    private val persistentReservationSucceeded: Ref.BooleanRef
) {
    suspend operator fun invoke() {
        leaseReservation.element = if (requiresPersistentLedger) {
            // Like runCatching, but cancellation is passed on instead of being captured.
            val result = try {
                Result.success(
                    manager.eventLedger.reserveIncomingWithLease(
                        checkNotNull(incomingDatabase),
                        checkNotNull(incomingToken),
                        persistentInboxEventId,
                        message.shopId,
                        message.sourceSn,
                        message.type.name
                    )
                )
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                Result.failure(error)
            }
            // The flag is only ever set to true here, so it stays false when the ledger
            // reservation fails.
            if (result.isSuccess) persistentReservationSucceeded.element = true
            result.onFailure { error ->
                CoreLogger.e("BusinessMessageManager", "business message inbox reserve failed message=$message", error)
                // Failures are logged and rethrown, so the shared reference keeps its earlier
                // value and getOrThrow below runs only after a success.
                throw error
            }
            result.getOrThrow()
        } else {
            SyncInboxLeaseReservation(manager.reserveInMemoryMessage(message.messageId))
        }
    }
}
