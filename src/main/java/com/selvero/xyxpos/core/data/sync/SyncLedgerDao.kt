/*
 * Room access to the outbound and inbound sync ledgers. Outbox rows move between PENDING, FAILED,
 * BACKEND_PENDING, BACKEND_ACKED and FINALIZING, and every update guards on the expected current
 * state. An Int result of 0 therefore means the row was missing or had already moved on. Inbox
 * rows use received_at as a lease stamp: reacquire sets a new stamp, and every finishing update
 * must match it, so a holder whose lease was taken over changes nothing.
 */
package com.selvero.xyxpos.core.data.sync

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SyncLedgerDao {
    /**
     * With IGNORE, an existing event_id leaves the row untouched and the call returns -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertOutboxIfAbsent(entity: SyncOutboxEntity): Long

    @Query("SELECT * FROM sync_outbox_event WHERE event_id = :eventId")
    fun getOutbox(eventId: String): SyncOutboxEntity?

    @Query(
        """
        SELECT * FROM sync_outbox_event
        WHERE shop_id = :shopId AND aggregate_id = :aggregateId
            AND event_type = :eventType
        ORDER BY CASE state
            WHEN 'FINALIZING' THEN 0
            WHEN 'PENDING' THEN 1
            WHEN 'BACKEND_PENDING' THEN 2
            WHEN 'BACKEND_ACKED' THEN 3
            ELSE 4 END,
            updated_at DESC,
            created_at DESC,
            event_id DESC
        """,
    )
    /**
     * Active rows come first: FINALIZING, then PENDING, BACKEND_PENDING and BACKEND_ACKED, then
     * everything else, with the newest first within each state. The parameter order differs from
     * getBackendPendingOutboxByAggregate, although Room binds by name.
     */
    fun getOutboxByAggregate(shopId: Long, eventType: String, aggregateId: String): List<SyncOutboxEntity>

    @Query(
        """
        SELECT * FROM sync_outbox_event
        WHERE shop_id = :shopId AND aggregate_id = :aggregateId
            AND event_type = :eventType
            AND state = 'BACKEND_PENDING'
            AND origin = 'LOCAL'
        ORDER BY created_at ASC, event_id ASC
        """,
    )
    /**
     * Oldest first, so callers see LOCAL backend-pending rows in creation order.
     */
    fun getBackendPendingOutboxByAggregate(shopId: Long, aggregateId: String, eventType: String): List<SyncOutboxEntity>

    @Query(
        """
        SELECT * FROM sync_outbox_event
        WHERE shop_id = :shopId AND event_type = :eventType
            AND origin = 'LOCAL'
            AND state IN ('PENDING', 'FAILED')
            AND next_retry_at <= :nowMillis
            AND state != 'FINALIZING'
            AND (:includeRouteRejected = 1 OR last_error IS NULL OR last_error != 'sync.backend.order_route_rejected')
            AND (
                next_retry_at > :afterNextRetryAt
                OR (next_retry_at = :afterNextRetryAt AND updated_at > :afterUpdatedAt)
                OR (next_retry_at = :afterNextRetryAt AND updated_at = :afterUpdatedAt AND created_at > :afterCreatedAt)
                OR (
                    next_retry_at = :afterNextRetryAt
                    AND updated_at = :afterUpdatedAt
                    AND created_at = :afterCreatedAt
                    AND event_id > :afterEventId
                )
            )
        ORDER BY next_retry_at ASC, updated_at ASC, created_at ASC, event_id ASC
        LIMIT :limit
        """,
    )
    /**
     * Keyset page of due PENDING or FAILED rows for one event type. The after values are the sort
     * tuple of the previous page's last row. For example, after (100, 50, 40, e2), the row (100,
     * 50, 40, e3) is returned and (100, 49, 90, e9) is not. When includeRouteRejected is false,
     * rows whose last_error is the route-rejected code are skipped.
     */
    fun getPendingOutboxByEventTypePage(
        shopId: Long,
        eventType: String,
        nowMillis: Long,
        afterNextRetryAt: Long,
        afterUpdatedAt: Long,
        afterCreatedAt: Long,
        afterEventId: String,
        limit: Int,
        includeRouteRejected: Boolean = false,
    ): List<SyncOutboxEntity>

    @Query(
        """
        SELECT * FROM sync_outbox_event
        WHERE shop_id = :shopId
            AND origin = 'LOCAL'
            AND event_type != :excludedEventType
            AND state IN ('PENDING', 'FAILED')
            AND next_retry_at <= :nowMillis
            AND updated_at < :scanStartedAtMillis
            AND state != 'FINALIZING'
            AND (
                next_retry_at > :afterRetryAt
                OR (next_retry_at = :afterRetryAt AND updated_at > :afterUpdatedAt)
                OR (next_retry_at = :afterRetryAt AND updated_at = :afterUpdatedAt AND created_at > :afterCreatedAt)
                OR (
                    next_retry_at = :afterRetryAt
                    AND updated_at = :afterUpdatedAt
                    AND created_at = :afterCreatedAt
                    AND event_id > :afterEventId
                )
            )
        ORDER BY next_retry_at ASC, updated_at ASC, created_at ASC, event_id ASC
        LIMIT :limit
        """,
    )
    /**
     * Same keyset paging across all event types except one. It only returns rows last updated
     * before scanStartedAtMillis, so rows rewritten during the current scan are not picked up
     * again in the same pass.
     */
    fun getPendingOutbox(
        shopId: Long,
        nowMillis: Long,
        scanStartedAtMillis: Long,
        excludedEventType: String,
        limit: Int,
        afterRetryAt: Long,
        afterUpdatedAt: Long,
        afterCreatedAt: Long,
        afterEventId: String,
    ): List<SyncOutboxEntity>

    @Query(
        """
        UPDATE sync_outbox_event
        SET payload_json = :payloadJson, updated_at = :updatedAt
        WHERE event_id = :eventId AND shop_id = :shopId AND state IN ('PENDING', 'FAILED')
        """,
    )
    /**
     * Changes payload only while the row is still PENDING or FAILED.
     */
    fun updateOutboxPayload(eventId: String, shopId: Long, payloadJson: String, updatedAt: Long): Int

    @Query(
        """
        UPDATE sync_outbox_event
        SET target_sns_json = :targetSnsJson, updated_at = :updatedAt
        WHERE event_id = :eventId AND shop_id = :shopId AND state IN ('PENDING', 'FAILED')
        """,
    )
    fun updateOutboxTargets(
        eventId: String,
        shopId: Long,
        targetSnsJson: String,
        updatedAt: Long,
    ): Int

    @Query(
        """
        UPDATE sync_outbox_event
        SET acknowledged_sns_json = :acknowledgedSnsJson,
            peer_acknowledged = :peerAcknowledged,
            state = :state,
            attempts = attempts,
            next_retry_at = :nextRetryAt,
            last_error = :lastError,
            updated_at = :updatedAt
        WHERE event_id = :eventId AND shop_id = :shopId AND state IN ('PENDING', 'FAILED')
        """,
    )
    /**
     * Records a delivery result without touching attempts; the caller chooses the new state and
     * retry time.
     */
    fun updateOutboxDeliveryState(
        eventId: String,
        shopId: Long,
        acknowledgedSnsJson: String,
        peerAcknowledged: Boolean,
        state: String,
        nextRetryAt: Long,
        lastError: String?,
        updatedAt: Long,
    ): Int

    @Query(
        """
        UPDATE sync_outbox_event
        SET target_sns_json = :targetSnsJson,
            acknowledged_sns_json = :acknowledgedSnsJson,
            peer_acknowledged = :peerAcknowledged,
            state = :state,
            next_retry_at = :updatedAt,
            last_error = NULL,
            updated_at = :updatedAt
        WHERE event_id = :eventId AND shop_id = :shopId AND state IN ('PENDING', 'FAILED')
        """,
    )
    /**
     * Sets next_retry_at to updatedAt, so any pending query with nowMillis at or after updatedAt
     * sees the row as due immediately, and the last error is cleared.
     */
    fun updateOutboxAfterMemberRemoved(
        eventId: String,
        shopId: Long,
        targetSnsJson: String,
        acknowledgedSnsJson: String,
        peerAcknowledged: Boolean,
        state: String,
        updatedAt: Long,
    ): Int

    @Query(
        """
        UPDATE sync_outbox_event
        SET state = 'PENDING',
            attempts = CASE
                WHEN attempts >= 2147483647 THEN 2147483647
                ELSE attempts + 1
            END,
            next_retry_at = :nextRetryAt,
            last_error = :lastError,
            updated_at = :updatedAt
        WHERE event_id = :eventId AND shop_id = :shopId
            AND state IN ('PENDING', 'FAILED')
        """,
    )
    /**
     * Returns the row to PENDING and counts the attempt, saturating at Int max instead of
     * overflowing, so 5 becomes 6 and 2147483647 stays.
     */
    fun markDispatchFailed(
        eventId: String,
        shopId: Long,
        nextRetryAt: Long,
        lastError: String,
        updatedAt: Long,
    ): Int

    @Query(
        """
        UPDATE sync_outbox_event
        SET state = 'FAILED',
            attempts = attempts,
            next_retry_at = :nextRetryAt,
            last_error = :lastError,
            updated_at = :updatedAt
        WHERE event_id = :eventId AND shop_id = :shopId
            AND state IN ('PENDING', 'FAILED')
        """,
    )
    /**
     * FAILED rows are still matched by both pending queries once next_retry_at has passed, so this
     * delays the row and does not exclude it.
     */
    fun quarantineOutbox(
        eventId: String,
        shopId: Long,
        nextRetryAt: Long,
        lastError: String,
        updatedAt: Long,
    ): Int

    @Query(
        """
        UPDATE sync_outbox_event
        SET state = 'PENDING',
            next_retry_at = :nextRetryAt,
            last_error = NULL,
            updated_at = :updatedAt
        WHERE event_id = :eventId AND shop_id = :shopId AND state = 'BACKEND_PENDING'
        """,
    )
    /**
     * Returns a BACKEND_PENDING row to local dispatch at nextRetryAt.
     */
    fun scheduleOutboxRetry(eventId: String, shopId: Long, nextRetryAt: Long, updatedAt: Long): Int

    @Query(
        """
        UPDATE sync_outbox_event
        SET state = :state,
            last_error = NULL,
            updated_at = :updatedAt
        WHERE event_id = :eventId AND shop_id = :shopId AND state = 'BACKEND_PENDING'
        """,
    )
    /**
     * Moves a BACKEND_PENDING row to the caller's state and clears the error.
     */
    fun markBackendAcknowledged(eventId: String, shopId: Long, state: String, updatedAt: Long): Int

    /**
     * Duplicate (event_id, shop_id) returns -1; the same event_id may exist once per shop.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertInboxIfAbsent(entity: SyncInboxEntity): Long

    @Query(
        """
        UPDATE sync_inbox_event
        SET source_sn = :sourceSn,
            state = 'RECEIVED',
            processed_at = NULL,
            last_error = NULL
        WHERE event_id = :eventId AND shop_id = :shopId
            AND state = :expectedResult
        """,
    )
    /**
     * Compare-and-set from expectedResult back to RECEIVED; received_at is kept, so the existing
     * lease stamp still matches.
     */
    fun recoverInboxRouteRejection(
        eventId: String,
        shopId: Long,
        sourceSn: String,
        expectedResult: String,
    ): Int

    @Query(
        """
        UPDATE sync_inbox_event
        SET state = 'RECEIVED', received_at = :receivedAt, processed_at = NULL, last_error = NULL
        WHERE event_id = :eventId AND shop_id = :shopId AND state = 'FAILED' AND received_at <= :leaseExpiredBefore
        """,
    )
    /**
     * Takes over only FAILED rows whose stamp is at or before leaseExpiredBefore. The new
     * receivedAt becomes the lease that the finishing updates must present. A result of 1 means
     * the lease is held.
     */
    fun reacquireInbox(eventId: String, shopId: Long, receivedAt: Long, leaseExpiredBefore: Long): Int

    @Query("SELECT * FROM sync_inbox_event WHERE event_id = :eventId AND shop_id = :shopId")
    fun getInbox(eventId: String, shopId: Long): SyncInboxEntity?

    @Query(
        """
        UPDATE sync_inbox_event
        SET state = 'PROCESSED', processed_at = :processedAt, last_error = NULL
        WHERE event_id = :eventId AND shop_id = :shopId AND state = 'RECEIVED' AND received_at = :leaseReceivedAt
        """,
    )
    /**
     * Matches on leaseReceivedAt; after a reacquire has changed the stamp, the old holder gets 0.
     */
    fun markInboxProcessedWithLease(
        eventId: String,
        shopId: Long,
        leaseReceivedAt: Long,
        processedAt: Long,
    ): Int

    @Query(
        """
        UPDATE sync_inbox_event
        SET state = 'REJECTED', processed_at = :processedAt, last_error = :rejectionResult
        WHERE event_id = :eventId AND shop_id = :shopId AND state = 'RECEIVED' AND received_at = :leaseReceivedAt
        """,
    )
    /**
     * The rejection result is stored in last_error.
     */
    fun markInboxRejectedWithLease(
        eventId: String,
        shopId: Long,
        leaseReceivedAt: Long,
        processedAt: Long,
        rejectionResult: String,
    ): Int

    @Query(
        """
        UPDATE sync_inbox_event
        SET state = 'FAILED', last_error = :lastError
        WHERE event_id = :eventId AND shop_id = :shopId AND state = 'RECEIVED' AND received_at = :leaseReceivedAt
        """,
    )
    /**
     * Leaves received_at unchanged, so reacquireInbox can retake the row once leaseExpiredBefore
     * reaches that stamp.
     */
    fun markInboxFailedWithLease(
        eventId: String,
        shopId: Long,
        leaseReceivedAt: Long,
        lastError: String,
    ): Int

    @Query(
        """
        UPDATE sync_inbox_event
        SET state = 'FAILED', last_error = 'previous sync process ended before import completed'
        WHERE shop_id = :shopId AND state = 'RECEIVED'
        """,
    )
    /**
     * Fails every RECEIVED row of the shop, keeping its stamp so the row can later be reacquired.
     */
    fun recoverPreviousProcessInbox(shopId: Long): Int

    /**
     * Applies across all shops and all states, including RECEIVED rows.
     */
    @Query("DELETE FROM sync_inbox_event WHERE received_at < :expireBefore")
    fun deleteExpiredInbox(expireBefore: Long): Int
}
