/*
 * Checks frozen order-sync outbox envelopes, adds a leader fence to them, and picks which event
 * ids and targets are still left to process. A frozen envelope is first checked against the
 * expected shop, source, aggregate and event id by requireRestorableFrozenEnvelope.
 * applyLeaderFence then returns a copy that carries the fence, and encodeFencedPayload writes
 * those three fence fields into the stored JSON. Both checking methods need the envelope to have
 * no fence yet.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import com.selvero.xyxpos.core.data.sync.OrderSnapshotCommandIdentity
import com.selvero.xyxpos.sync.core.SyncLeaderFenceRejectedException
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken

internal object OrderSyncOutboxPolicy {
    fun recoveryDisposition(throwable: Throwable): OrderSyncOutboxRecoveryDisposition {
        // Only a fence rejection is retried; every other failure type goes to review.
        return if (throwable is SyncLeaderFenceRejectedException) {
            OrderSyncOutboxRecoveryDisposition.RETRY_WITH_BACKOFF
        } else {
            OrderSyncOutboxRecoveryDisposition.NEEDS_REVIEW
        }
    }

    fun requireRestorableFrozenEnvelope(
        envelope: OrderSyncEnvelope,
        expectedShopId: Long,
        expectedSourceSn: String,
        expectedAggregateId: String,
        expectedEventId: String,
        frozenPayloadJson: String = OrderSyncCodec.encode(envelope),
    ) {
        require(expectedShopId > 0L) { "order outbox expected shop is invalid" }
        require(expectedSourceSn.isNotBlank()) { "order outbox expected source is invalid" }
        require(expectedAggregateId.isNotBlank()) { "order outbox expected aggregate is invalid" }
        require(expectedEventId.isNotBlank()) { "order outbox expected event id is invalid" }
        require(envelope.taskType == "order_sync") { "order outbox task type invalid" }
        // The fence is added later by applyLeaderFence, so a frozen intent that already has one is
        // rejected here.
        require(envelope.isLeaderFenceCompletelyMissing()) {
            "order outbox intent unexpectedly contains fence"
        }
        require(envelope.sourceSn == expectedSourceSn) { "order outbox envelope source mismatch" }
        require(envelope.order.deptId == expectedShopId) { "order outbox envelope shop mismatch" }
        require(envelope.order.id.toString() == expectedAggregateId) {
            "order outbox aggregate mismatch"
        }
        require(envelope.commandId == expectedEventId) { "order outbox command id mismatch" }
        // By default the identity comes from re-encoding the envelope. Passing the stored JSON
        // checks the stored bytes instead.
        require(OrderSnapshotCommandIdentity.fromJson(frozenPayloadJson) == expectedEventId) {
            "order outbox original payload checksum mismatch"
        }
    }

    fun applyLeaderFence(
        frozenEnvelope: OrderSyncEnvelope,
        leaderFence: SyncLeaderFenceToken,
        frozenPayloadJson: String = OrderSyncCodec.encode(frozenEnvelope),
    ): OrderSyncEnvelope {
        require(
            OrderSnapshotCommandIdentity.fromJson(frozenPayloadJson) == frozenEnvelope.commandId,
        ) { "Order command identity does not match frozen payload" }
        require(frozenEnvelope.isLeaderFenceCompletelyMissing()) {
            "order outbox intent unexpectedly contains fence"
        }
        // The fence must belong to the order's own shop (deptId), with a positive epoch and a
        // non-blank leader and lease.
        require(
            leaderFence.shopId > 0L &&
                leaderFence.shopId == frozenEnvelope.order.deptId &&
                leaderFence.leaderSn.isNotBlank() &&
                leaderFence.epoch > 0L &&
                leaderFence.leaseId.isNotBlank(),
        ) {
            "leader fence does not match frozen order shop"
        }
        // copy makes a new envelope and leaves the frozen one unchanged.
        return frozenEnvelope.copy(
            leaderSn = leaderFence.leaderSn,
            leaderEpoch = leaderFence.epoch,
            leaderLeaseId = leaderFence.leaseId,
        )
    }

    /**
     * Replace only transport-authority fields in the original payload.
     */
    fun encodeFencedPayload(
        frozenPayloadJson: String,
        signedEnvelope: OrderSyncEnvelope,
    ): String {
        val payload = JSON.parseObject(frozenPayloadJson)
        // This stops fence fields from being written into a payload that belongs to a different
        // command.
        require(payload.getString("commandId") == signedEnvelope.commandId)
        payload["leaderSn"] = signedEnvelope.leaderSn
        payload["leaderEpoch"] = signedEnvelope.leaderEpoch
        payload["leaderLeaseId"] = signedEnvelope.leaderLeaseId
        // Every other key keeps its stored value. WriteMapNullValue writes null-valued keys
        // instead of dropping them.
        return JSON.toJSONString(payload, SerializerFeature.WriteMapNullValue)
    }

    fun nextRecoveryEventIds(
        queriedEventIds: List<String>,
        attemptedEventIds: Set<String>,
        remainingLimit: Int,
    ): List<String> {
        // A zero or negative limit returns an empty list without reading the ids.
        if (remainingLimit <= 0) return emptyList()
        // Example: ids ["a"," ","a","b","c"] with {"b"} already attempted and a limit of 1 give
        // ["a"]. Blanks and later duplicates are removed first, then attempted ids, then the list
        // is capped.
        return queriedEventIds.asSequence()
            .filter { it.isNotBlank() }
            .distinct()
            .filterNot { it in attemptedEventIds }
            .take(remainingLimit)
            .toList()
    }

    /**
     * Targets that have been neither acknowledged nor rejected.
     */
    fun pendingTargetSns(
        targetSns: Set<String>,
        acknowledgedSns: Set<String>,
        rejectedSns: Set<String>,
    ): Set<String> = targetSns - acknowledgedSns - rejectedSns
}
