package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import kotlin.text.isBlank

fun OrderSyncEnvelope.toLeaderFenceToken(shopId: Long): SyncLeaderFenceToken? {
    // Any blank or non-positive part yields null, so a partial fence never becomes a token.
    if (
        shopId <= 0L ||
        leaderSn.isBlank() ||
        leaderEpoch <= 0L ||
        leaderLeaseId.isBlank()
    ) {
        return null
    }
    return SyncLeaderFenceToken(
        shopId = shopId,
        leaderSn = leaderSn,
        leaderEpoch = leaderEpoch,
        leaderLeaseId = leaderLeaseId,
    )
}

/**
 * True only when all three are unset; a partly filled fence returns false.
 */
fun OrderSyncEnvelope.isLeaderFenceCompletelyMissing(): Boolean {
    return leaderSn.isBlank() &&
        leaderEpoch == 0L &&
        leaderLeaseId.isBlank()
}
