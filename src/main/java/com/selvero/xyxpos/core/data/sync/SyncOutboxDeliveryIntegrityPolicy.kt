/*
 * Validates an outbox row's target and acknowledged SN lists and its peer-acknowledged flag,
 * throwing IllegalArgumentException on any inconsistency, and returns the parsed state with
 * normalized terminal rejections. The retire and retry predicates take that validated state as
 * input. Both refuse rows in NEEDS_REVIEW or with any terminal rejection.
 */
package com.selvero.xyxpos.core.data.sync

import org.json.JSONArray

/**
 * Fail-closed validation of outbox delivery-state fields.
 */
internal object SyncOutboxDeliveryIntegrityPolicy {
    private const val MAX_SN_LENGTH = 256

    fun validate(event: SyncOutboxEntity): ValidatedSyncOutboxDeliveryState {
        val targets = parseSns(
            raw = event.targetSnsJson,
            fieldName = "target",
        )
        val acknowledged = parseSns(
            raw = event.acknowledgedSnsJson,
            fieldName = "acknowledged",
        )
        // Every acknowledged SN must also be a target, so targets [a,b] with acknowledged [c]
        // throws.
        require(targets.containsAll(acknowledged)) {
            "Outbox acknowledged targets are not a subset of delivery targets"
        }

        // Strict terminal metadata decoding is tried first, and only a null result falls back to
        // fail-closed decoding of state, error and update time.
        val terminalRejections = SyncOutboxTargetFailureCodec.decodeTerminalMetadataStrict(event.lastError)
            ?: SyncOutboxTargetFailureCodec.decodeFailClosed(
                event.state,
                event.lastError,
                event.updatedAt,
            )
        // A NEEDS_REVIEW row that decoded to no rejections is decoded again with a null error, so
        // its rejections come from state and time alone.
        val terminalRejectionCanonical =
            event.state == "NEEDS_REVIEW" && terminalRejections.isEmpty()
        val normalizedRejections = if (terminalRejectionCanonical) {
            SyncOutboxTargetFailureCodec.decodeFailClosed(
                event.state,
                null,
                event.updatedAt,
            )
        } else {
            terminalRejections
        }
        // Targets [a] with acknowledged [a] expect the flag true. With no targets, a true flag is
        // only accepted on a COMPLETED row or a REPLICATED row with backendRequired; otherwise the
        // expected value is false and any mismatch throws.
        val targetsAcknowledged = targets.isNotEmpty() && acknowledged.containsAll(targets)
        val scopeDeliveryCompleted = targets.isEmpty() &&
            acknowledged.isEmpty() &&
            event.peerAcknowledged &&
            (
                event.state == "COMPLETED" ||
                    (event.state == "REPLICATED" && event.backendRequired)
                )
        val expectedPeerAcknowledged = targetsAcknowledged || scopeDeliveryCompleted
        require(event.peerAcknowledged == expectedPeerAcknowledged) {
            "Outbox peer acknowledged flag is inconsistent with target state"
        }

        return ValidatedSyncOutboxDeliveryState(
            targets,
            acknowledged,
            normalizedRejections,
            expectedPeerAcknowledged,
        )
    }

    fun canRetireSupersededDelivery(
        event: SyncOutboxEntity,
        validated: ValidatedSyncOutboxDeliveryState,
        expectedEventType: String,
        expectedAggregateId: String,
    ): Boolean {
        // Both expected identifiers must be non-blank and equal the row's, and a required backend
        // acknowledgement must already be recorded.
        return expectedEventType.isNotBlank() &&
            expectedAggregateId.isNotBlank() &&
            event.eventType == expectedEventType &&
            event.aggregateId == expectedAggregateId &&
            (!event.backendRequired || event.backendAcknowledged) &&
            event.state != "NEEDS_REVIEW" &&
            validated.terminalRejections.isEmpty()
    }

    fun canScheduleRetry(
        event: SyncOutboxEntity,
        validated: ValidatedSyncOutboxDeliveryState,
    ): Boolean {
        return event.state != "NEEDS_REVIEW" &&
            event.state != "COMPLETED" &&
            validated.terminalRejections.isEmpty()
    }

    private fun parseSns(raw: String, fieldName: String): Set<String> {
        val array = try {
            // Parse failures are rethrown as IllegalArgumentException, so callers see the same
            // error type as the require checks.
            JSONArray(raw)
        } catch (error: Exception) {
            throw IllegalArgumentException("Outbox $fieldName target JSON is corrupted", error)
        }
        val result = ArrayList<String>(array.length())
        for (index in 0 until array.length()) {
            val value = array.opt(index)
            require(value is String) {
                "Outbox $fieldName target is not a string index=$index"
            }
            // Entries are trimmed before all checks, so " a" and "a" count as the same SN.
            val normalized = value.trim()
            require(normalized.isNotBlank()) {
                "Outbox $fieldName target is blank index=$index"
            }
            require(normalized.length <= MAX_SN_LENGTH && normalized.none { it.isISOControl() }) {
                "Outbox $fieldName target identity is invalid index=$index"
            }
            result += normalized
        }
        // Comparing the distinct count with the list size catches duplicates that toSet would
        // otherwise drop silently.
        require(result.distinct().size == result.size) {
            "Outbox $fieldName targets contain duplicates"
        }
        return result.toSet()
    }
}
