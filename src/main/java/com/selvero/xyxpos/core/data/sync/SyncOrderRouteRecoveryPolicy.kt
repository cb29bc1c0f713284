/*
 * Decides whether an order-sync outbox row can be reconciled, using its flags and a JSON payload
 * whose identity fields must all agree with the row, and tells whether an encoded snapshot result
 * reported failure.
 */
package com.selvero.xyxpos.core.data.sync

import org.json.JSONObject

object SyncOrderRouteRecoveryPolicy {

    const val ORDER_SNAPSHOT_INBOX_EVENT_TYPE = "ORDER_SYNC_TASK"
    const val SOURCE_NOT_LEADER_EDGE = "LEADER_FENCE_SOURCE_NOT_LEADER_EDGE"

    /**
     * True only for an unacknowledged, peer-only order snapshot whose payload
     * identity matches the outbox event.
     */
    internal fun canReconcile(
        event: SyncOutboxEntity,
    ): Boolean {
        if (
            event.eventType != "ORDER_SYNC_TASK_OUTBOX" ||
            event.backendRequired ||
            event.state == "COMPLETED" ||
            event.peerAcknowledged
        ) return false
        // A payload that is not a JSON object makes the check return false instead of throwing.
        val payload = runCatching { JSONObject(event.payloadJson) }.getOrNull()
            ?: return false
        val order = payload.optJSONObject("order") ?: return false
        // A missing deptId reads as 0 through optLong, so requiring shopId above 0 stops that from
        // matching; any exception from the command identity check counts as a mismatch.
        return payload.optString("taskType") == "order_sync" &&
            payload.optString("commandId") == event.eventId &&
            payload.optString("sourceSn") == event.sourceSn &&
            order.optLong("deptId") == event.shopId &&
            order.optString("id") == event.aggregateId &&
            event.shopId > 0L &&
            runCatching { OrderSnapshotCommandIdentity.fromJson(event.payloadJson) == event.eventId }
                .getOrDefault(false)
    }

    fun isRevalidatableSnapshotResult(encodedResult: String): Boolean {
        return runCatching {
            // True only when result.success exists and is false; malformed JSON, missing keys or
            // success true all give false.
            !JSONObject(encodedResult).getJSONObject("result").getBoolean("success")
        }.getOrDefault(false)
    }
}
