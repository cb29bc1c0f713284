/*
 * Backs the business message event ledger with persistent storage by forwarding every call to
 * SyncEventLedger, always with the Room database and the expected shop data scope token. Outgoing
 * events go through enqueueing, revalidation, paging of pending entries, peer acknowledgement,
 * handoff to the master, and failure or retirement marking. Incoming events are reserved under a
 * lease and later marked processed or failed with a lease received time. Boolean results come
 * straight from the delegate. The object holds no state, and its only ordering rule is that
 * reserving an incoming event first runs rejection recovery.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.data.sync.SyncInboxLeaseReservation
import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity

internal object PersistentBusinessMessageEventLedger : BusinessMessageEventLedger {
    /**
     * Hands the whole outbox entity to the delegate and returns its Boolean unchanged.
     */
    override fun revalidateOutgoing(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        event: SyncOutboxEntity,
    ): Boolean = SyncEventLedger.revalidateOutgoingBusinessMessage(
        database,
        expectedShopToken,
        event,
    )

    override fun enqueueOutgoing(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        sourceSn: String,
        eventType: String,
        aggregateId: String,
        payloadJson: String,
        targetSns: Collection<String>,
        backendRequired: Boolean,
    ) {
        // The delegate takes the shop token as its last positional argument, unlike the other
        // calls here, so keep this order in step with its signature.
        SyncEventLedger.enqueueOutgoing(
            database,
            eventId,
            shopId,
            sourceSn,
            eventType,
            aggregateId,
            payloadJson,
            targetSns,
            backendRequired,
            expectedShopToken,
        )
    }

    override fun markPeerAcknowledged(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        peerSn: String,
    ) {
        // Returns nothing, so callers get no result showing whether an acknowledgement row
        // changed.
        SyncEventLedger.markPeerAcknowledged(database, expectedShopToken, eventId, shopId, peerSn)
    }

    /**
     * Passes localSn, masterSn and the relayable event types through as given and returns the
     * delegate's Boolean.
     */
    override fun transferOutgoingResponsibilityToMaster(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        localSn: String,
        masterSn: String,
        relayableEventTypes: Set<String>,
    ): Boolean = SyncEventLedger.transferOutgoingResponsibilityToMaster(
        database,
        expectedShopToken,
        eventId,
        shopId,
        localSn,
        masterSn,
        relayableEventTypes,
    )

    /**
     * Takes the same arguments as the transfer call above, in the same order, and returns the
     * delegate's Boolean.
     */
    override fun reopenMasterAcknowledgementForHandoff(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        localSn: String,
        masterSn: String,
        relayableEventTypes: Set<String>,
    ): Boolean = SyncEventLedger.reopenMasterAcknowledgementForHandoff(
        database,
        expectedShopToken,
        eventId,
        shopId,
        localSn,
        masterSn,
        relayableEventTypes,
    )

    /**
     * Only the event id and shop id are forwarded; no peer, type or target set is involved.
     */
    override fun closeEmptyPeerDeliveryForBackend(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
    ): Boolean = SyncEventLedger.closeEmptyPeerDeliveryForBackend(
        database,
        expectedShopToken,
        eventId,
        shopId,
    )

    override fun markDispatchFailed(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        error: String,
    ) {
        // Passes the error text through unchanged, with no result returned.
        SyncEventLedger.markDispatchFailed(database, expectedShopToken, eventId, shopId, error)
    }

    /**
     * Named arguments pass the entity's event type and aggregate id as the expected values,
     * alongside its id and shop id.
     */
    override fun retireSuperseded(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        event: SyncOutboxEntity,
    ): Boolean = SyncEventLedger.retireOutgoingSuperseded(
        database = database,
        expectedShopToken = expectedShopToken,
        eventId = event.eventId,
        shopId = event.shopId,
        expectedEventType = event.eventType,
        expectedAggregateId = event.aggregateId,
    )

    /**
     * Forwards the paging inputs unchanged: the limit, the nullable after entity and the scan
     * start time.
     */
    override fun pendingOutgoing(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        limit: Int,
        after: SyncOutboxEntity?,
        scanStartedAtMillis: Long,
    ): List<SyncOutboxEntity> = SyncEventLedger.pendingOutgoing(
        database,
        expectedShopToken,
        limit,
        after,
        scanStartedAtMillis,
    )

    /**
     * Unlike most calls here, no shop id is passed, only the token, the event id and the peer.
     */
    override fun hasPendingMessageAcknowledgement(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        peerSn: String,
    ): Boolean = SyncEventLedger.hasPendingMessageAcknowledgement(
        database,
        expectedShopToken,
        eventId,
        peerSn,
    )

    override fun reserveIncomingWithLease(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        sourceSn: String,
        eventType: String,
    ): SyncInboxLeaseReservation {
        // Rejection recovery must run before the reservation so that the reservation sees whatever
        // state recovery leaves behind.
        SyncEventLedger.recoverIncomingBusinessMessageRejection(
            database,
            expectedShopToken,
            eventId,
            shopId,
            sourceSn,
            eventType,
        )
        // Only this second call's reservation is returned to the caller.
        return SyncEventLedger.reserveIncomingWithLease(
            database,
            expectedShopToken,
            eventId,
            shopId,
            sourceSn,
            eventType,
        )
    }

    /**
     * The lease received time is forwarded as given, and the delegate's Boolean is returned.
     */
    override fun markIncomingProcessedWithLease(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        leaseReceivedAtMillis: Long,
    ): Boolean = SyncEventLedger.markIncomingProcessedWithLease(
        database,
        expectedShopToken,
        eventId,
        shopId,
        leaseReceivedAtMillis,
    )

    /**
     * Mirrors the processed call and adds the error text.
     */
    override fun markIncomingFailedWithLease(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        leaseReceivedAtMillis: Long,
        error: String,
    ): Boolean = SyncEventLedger.markIncomingFailedWithLease(
        database,
        expectedShopToken,
        eventId,
        shopId,
        leaseReceivedAtMillis,
        error,
    )
}
