/*
 * Records an outbox event as an identity-plus-hash receipt, so later code can tell whether the
 * same unchanged event is still present. capture builds the receipt from a SyncOutboxEntity, and
 * matches compares a live entity field by field, hashing its payload the same way.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import java.security.MessageDigest

/** 快照覆盖凭证；只记录 payload 的 SHA-256，不携带业务明文 payload。 */
internal data class SnapshotCoveredEvent(
    val eventId: String,
    val shopId: Long,
    val eventType: String,
    val sourceSn: String,
    val aggregateId: String?,
    val targetSnsJson: String,
    val payloadSha256: String,
) {
    /**
     * targetSnsJson is not compared; any change to the payload alters the hash and breaks the
     * match.
     */
    fun matches(event: SyncOutboxEntity): Boolean =
        event.eventId == eventId &&
            event.shopId == shopId &&
            event.eventType == eventType &&
            event.sourceSn == sourceSn &&
            event.aggregateId == aggregateId &&
            fingerprint(event.payloadJson) == payloadSha256

    companion object {
        fun capture(event: SyncOutboxEntity) = SnapshotCoveredEvent(
            eventId = event.eventId,
            shopId = event.shopId,
            eventType = event.eventType,
            sourceSn = event.sourceSn,
            aggregateId = event.aggregateId,
            targetSnsJson = event.targetSnsJson,
            payloadSha256 = fingerprint(event.payloadJson),
        )

        /**
         * Hashes the UTF-8 bytes and renders them as lowercase hex, which gives 64 characters for
         * SHA-256.
         */
        @OptIn(ExperimentalStdlibApi::class)
        private fun fingerprint(raw: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(raw.toByteArray(Charsets.UTF_8))
                .toHexString()
    }
}
