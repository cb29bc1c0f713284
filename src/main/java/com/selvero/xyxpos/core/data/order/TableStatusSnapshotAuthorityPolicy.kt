/*
 * Decides whether to accept a table-status snapshot message. It needs both authorities non-null,
 * valid and equal in all four fields, the message source to match the leader serial, and a
 * positive sequence.
 */
package com.selvero.xyxpos.core.data.order

object TableStatusSnapshotAuthorityPolicy {
    fun accepts(
        incoming: TableStatusSnapshotAuthority?,
        current: TableStatusSnapshotAuthority?,
        messageSourceSn: String,
        snapshotSequence: Long,
    ): Boolean {
        return incoming != null &&
            incoming.isValid() &&
            current != null &&
            current.isValid() &&
            incoming == current &&
            messageSourceSn == incoming.leaderSn &&
            snapshotSequence > 0L
    }
}
