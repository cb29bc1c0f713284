/*
 * Pairs a snapshot authority with a positive sequence, decides whether one version supersedes
 * another, and converts versions to and from an org.json body holding an authority object plus
 * snapshotSequence.
 */
package com.selvero.xyxpos.core.data.order

import org.json.JSONObject

/**
 * 服务端权威桌台状态快照的全局版本。
 *
 * snapshotSequence 在同一权威生命周期内单调递增。
 */
data class TableStatusSnapshotVersion(
    val authority: TableStatusSnapshotAuthority,
    val sequence: Long
) {
    init {
        // An invalid authority or a sequence of zero or less throws IllegalArgumentException, so
        // parse rejects such bodies too.
        require(authority.isValid() && sequence > 0)
    }

    fun isNewerThan(previous: TableStatusSnapshotVersion?): Boolean {
        // A changed authority always counts as newer whatever its sequence, so sequence 3 under a
        // new lease beats 90 under the old one; within one authority only a strictly greater
        // sequence wins, so an equal version is rejected.
        return previous == null ||
            previous.authority != authority ||
            sequence > previous.sequence
    }

    fun writeTo(body: JSONObject): JSONObject {
        return body.put("authority", JSONObject()
            .put("shopId", authority.shopId)
            .put("leaderSn", authority.leaderSn)
            .put("epoch", authority.epoch)
            .put("leaseId", authority.leaseId)).put("snapshotSequence", sequence)
    }

    companion object {
        fun parse(body: JSONObject): TableStatusSnapshotVersion {
            val authorityJson = body.getJSONObject("authority")
            return TableStatusSnapshotVersion(
                authority = TableStatusSnapshotAuthority(
                    shopId = authorityJson.getLong("shopId"),
                    leaderSn = authorityJson.getString("leaderSn"),
                    epoch = authorityJson.getLong("epoch"),
                    leaseId = authorityJson.getString("leaseId")
                ),
                sequence = body.getLong("snapshotSequence")
            )
        }
    }
}
