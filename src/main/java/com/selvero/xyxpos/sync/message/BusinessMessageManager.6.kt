package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.sync.SyncInboxLeaseReservation
import com.selvero.xyxpos.core.data.sync.SyncInboxReservation
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class BusinessMessageManager(
    private val localSnProvider: () -> String,
) {

    private companion object {
        const val TAG = "BusinessMessageManager"
    }

    /**
     * Handles an incoming message: reserves it in the inbox ledger, runs the local or duplicate
     * handlers, relays it when needed and settles the ledger entry again on failure.
     */
    private suspend fun processIncomingMessageWithinVersionBoundary(
        message: BusinessMessage,
        matchedHandlers: List<BusinessMessageHandler>,
        prepareAcknowledgement: () -> Unit,
        splitVersionBoundary: Boolean,
    ) {
        requireReceivedRuntime(message)
        val requiresLedger = message.type.requiresPersistentLedger()
        val receivedDatabase = if (requiresLedger) {
            checkNotNull(message.receivedDatabase)
        } else {
            null
        }
        val receivedShopScopeToken = message.receivedShopScopeToken
        val messageKey = if (requiresLedger) {
            // Cancellation is passed on; any other failure rejects the message.
            val keyResult = try {
                Result.success(
                    BusinessMessageInboxEventKey.create(
                        shopId = message.shopId,
                        sourceSn = message.sourceSn,
                        messageId = message.messageId,
                    ),
                )
            } catch (error: Throwable) {
                if (error is CancellationException) {
                    throw error
                }
                Result.failure(error)
            }
            keyResult.exceptionOrNull()?.let { error ->
                CoreLogger.e(
                    TAG,
                    "business message rejected because persistent identity is invalid type=${message.type}",
                    error,
                )
            }
            // An invalid persistent identity drops the message with no ledger entry and no
            // acknowledgement.
            keyResult.getOrNull() ?: return
        } else {
            message.messageId
        }
        var leaseHeld = false
        // Starts as BUSY, so unless the ledger phase below assigns a result, the message is logged
        // and skipped rather than handled.
        var reservation = SyncInboxLeaseReservation(SyncInboxReservation.BUSY)

        processIncomingMessageWithinVersionBoundaryLedgerPhase(splitVersionBoundary, message) {
            if (requiresLedger) {
                val database = checkNotNull(receivedDatabase)
                // NonCancellable lets the reservation transaction finish, so leaseHeld always
                // matches what was written even if the caller is cancelled meanwhile.
                reservation = withContext(NonCancellable) {
                    database.withShopScopeTokenBoundary(receivedShopScopeToken) {
                        database.withImmediateTransaction {
                            val acquired = database.syncInboxEventDao().reserve(messageKey)
                            if (acquired == SyncInboxReservation.ACQUIRED) {
                                // Only an acquired reservation holds a lease; only a held lease is
                                // later marked processed or released.
                                leaseHeld = true
                            }
                            SyncInboxLeaseReservation(acquired, null)
                        }
                    }
                }
            } else {
                // Messages without a persistent ledger always proceed as acquired but never hold a
                // lease, so no ledger write follows for them.
                reservation = SyncInboxLeaseReservation(SyncInboxReservation.ACQUIRED)
            }
        }
        when (reservation.reservation) {
            SyncInboxReservation.BUSY -> {
                CoreLogger.i(
                    TAG,
                    "business message processing skipped type=${message.type}, messageId=${message.messageId}",
                )
                return
            }
            // Duplicates still reach handleDuplicate, the relay and the acknowledgement, so a
            // resent message is acknowledged without running handle again.
            SyncInboxReservation.ALREADY_PROCESSED -> {
                matchedHandlers.forEach { handler ->
                    handler.handleDuplicate(message)
                }
                if (!message.suppressRelayAfterLocalHandling) {
                    relayIncomingMessageIfNeeded(message)
                }
                if (message.requireAck) {
                    prepareAcknowledgement()
                }
                CoreLogger.i(
                    TAG,
                    "business message duplicate acknowledged type=${message.type}, messageId=${message.messageId}",
                )
                return
            }
            SyncInboxReservation.ALREADY_REJECTED -> {
                CoreLogger.w(
                    TAG,
                    "business message terminal rejection skipped type=${message.type}, messageId=${message.messageId}",
                )
                return
            }
            SyncInboxReservation.ACQUIRED -> Unit
        }

        // runCatching also catches CancellationException; it is rethrown below only after the
        // lease is settled.
        runCatching {
            requireReceivedRuntime(message)
            // A node that is not targeted skips its handlers but still relays, marks processed and
            // acknowledges.
            if (shouldHandleBusinessMessageLocally(message, localSnProvider())) {
                matchedHandlers.forEach { handler ->
                    handler.handle(message)
                }
            } else if (matchedHandlers.isNotEmpty()) {
                CoreLogger.i(
                    TAG,
                    "business message local handler skipped because local node is not targeted " +
                        "type=${message.type}, messageId=${message.messageId}",
                )
            }
            if (!message.suppressRelayAfterLocalHandling) {
                relayIncomingMessageIfNeeded(message)
            } else {
                CoreLogger.i(
                    TAG,
                    "business message relay suppressed after local handling type=${message.type}, messageId=${message.messageId}",
                )
            }
            processIncomingMessageWithinVersionBoundaryLedgerPhase(splitVersionBoundary, message) {
                if (requiresLedger && leaseHeld) {
                    val database = checkNotNull(receivedDatabase)
                    database.withShopScopeTokenBoundary(receivedShopScopeToken) {
                        database.withImmediateTransaction {
                            database.syncInboxEventDao().markProcessed(messageKey, reservation)
                        }
                    }
                    // Cleared right after marking processed, so a later failure such as in
                    // prepareAcknowledgement does not release an entry that is already processed.
                    leaseHeld = false
                }
            }
            if (message.requireAck) {
                prepareAcknowledgement()
            }
        }.onFailure { error ->
            try {
                // A relay is attempted after a failed handle only for non-cancellation errors that
                // shouldRelayAfterIsolatedImportFailure accepts, and only when relay is not
                // suppressed.
                if (error !is CancellationException &&
                    shouldRelayAfterIsolatedImportFailure(message.type, error) &&
                    !message.suppressRelayAfterLocalHandling
                ) {
                    // Cancellation is passed on; other relay failures are only logged.
                    val relayResult = try {
                        relayIncomingMessageIfNeeded(message)
                        Result.success(Unit)
                    } catch (relayError: Throwable) {
                        if (relayError is CancellationException) {
                            throw relayError
                        }
                        Result.failure(relayError)
                    }
                    relayResult.exceptionOrNull()?.let { relayError ->
                        CoreLogger.e(TAG, "isolated import relay failed message=$message", relayError)
                    }
                }
            } finally {
                // The ledger entry is settled even when the caller is cancelled.
                withContext(NonCancellable) {
                    // The original failure is passed to release together with the reservation it
                    // settles.
                    if (requiresLedger && leaseHeld) {
                        processIncomingMessageWithinVersionBoundaryLedgerPhase(splitVersionBoundary, message) {
                            val database = checkNotNull(receivedDatabase)
                            database.withShopScopeTokenBoundary(receivedShopScopeToken) {
                                database.withImmediateTransaction {
                                    database.syncInboxEventDao().release(messageKey, reservation, error)
                                }
                            }
                            leaseHeld = false
                        }
                    }
                }
            }
            // Other failures end here once the entry is released and any relay attempt is done, so
            // they do not reach the caller.
            if (error is CancellationException) {
                throw error
            }
        }
    }

}
