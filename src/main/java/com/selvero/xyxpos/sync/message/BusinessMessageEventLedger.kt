/*
 * Declares the persistence operations for business message events. The outgoing side is an outbox
 * with per-peer acknowledgement, master handoff and failure marking. The incoming side is an inbox
 * that reserves, completes or fails events under a lease. Every method takes the database with an
 * expected shop scope token, and most identify an event by eventId and shopId.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncInboxLeaseReservation
import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity

internal interface BusinessMessageEventLedger {
    /**
     * Records one outgoing event with its JSON payload, the serial numbers of its target peers and
     * whether the backend must also receive it.
     */
    fun enqueueOutgoing(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        sourceSn: String,
        eventType: String,
        aggregateId: String,
        payloadJson: String,
        targetSns: Collection<String>,
        backendRequired: Boolean
    )

    /**
     * Returns at most limit outbox rows per call. after defaults to null and scanStartedAtMillis
     * to Long.MAX_VALUE, so a caller can pass only the limit.
     */
    fun pendingOutgoing(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        limit: Int,
        after: SyncOutboxEntity? = null,
        scanStartedAtMillis: Long = Long.MAX_VALUE
    ): List<SyncOutboxEntity>

    fun retireSuperseded(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        event: SyncOutboxEntity
    ): Boolean

    fun hasPendingMessageAcknowledgement(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        peerSn: String
    ): Boolean

    fun closeEmptyPeerDeliveryForBackend(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long
    ): Boolean

    /**
     * Both handoff methods take the local and master serial numbers plus the relayableEventTypes
     * set, and report their outcome as a Boolean.
     */
    fun transferOutgoingResponsibilityToMaster(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        localSn: String,
        masterSn: String,
        relayableEventTypes: Set<String>
    ): Boolean

    fun reopenMasterAcknowledgementForHandoff(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        localSn: String,
        masterSn: String,
        relayableEventTypes: Set<String>
    ): Boolean

    fun markPeerAcknowledged(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        peerSn: String
    )

    fun markDispatchFailed(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        error: String
    )

    /**
     * The reserve step returns a SyncInboxLeaseReservation. The processed and failed marks pass
     * leaseReceivedAtMillis along with eventId and shopId.
     */
    fun reserveIncomingWithLease(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        sourceSn: String,
        eventType: String
    ): SyncInboxLeaseReservation

    fun markIncomingProcessedWithLease(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        leaseReceivedAtMillis: Long
    ): Boolean

    fun markIncomingFailedWithLease(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        leaseReceivedAtMillis: Long,
        error: String
    ): Boolean

    fun revalidateOutgoing(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        event: SyncOutboxEntity
    ): Boolean
}
