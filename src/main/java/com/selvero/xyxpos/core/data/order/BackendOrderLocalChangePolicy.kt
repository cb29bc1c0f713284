/*
 * Keeps the local change sequence when it exists and the digest and state are unchanged. Otherwise
 * it advances the sequence through nextOrderRevision.
 */
package com.selvero.xyxpos.core.data.order

internal object BackendOrderLocalChangePolicy {
    fun nextSequence(
        localChangeSeq: Int?,
        storedDigest: String?,
        incomingDigest: String,
        stateChanged: Boolean = false,
    ): Int {
        require(incomingDigest.isNotBlank()) { "后台订单快照摘要无效" }
        if (localChangeSeq != null && storedDigest == incomingDigest && !stateChanged) {
            return localChangeSeq
        }
        return nextOrderRevision(localChangeSeq)
    }
}
