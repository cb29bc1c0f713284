/*
 * Compares an expected and an observed local revision for a shop and throws a dedicated exception
 * when they differ.
 */
package com.selvero.xyxpos.core.data.sync

object ReplicaReplacementBaseline {
    /** 本机版本与预期版本不一致时抛出 ReplicaReplacementChangedException。 */
    fun requireUnchanged(shopId: Long, expectedLocalRevision: Long, actualLocalRevision: Long) {
        // Invalid shop ids or negative revisions fail with IllegalArgumentException before any
        // comparison.
        require(shopId > 0 && expectedLocalRevision >= 0 && actualLocalRevision >= 0)
        if (expectedLocalRevision != actualLocalRevision) {
            throw ReplicaReplacementChangedException(shopId, expectedLocalRevision, actualLocalRevision)
        }
    }
}
