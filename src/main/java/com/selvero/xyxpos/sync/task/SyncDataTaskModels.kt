/*
 * Turns a task result's leader fields into a SyncLeaderFenceToken for the given shop.
 */
package com.selvero.xyxpos.sync.task

import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken

fun SyncDataTaskResult.toLeaderFenceToken(shopId: Long): SyncLeaderFenceToken? {
    // Returns null when shopId or leaderEpoch is not positive, or leaderSn or leaderLeaseId is
    // blank; for example, an epoch of 0 gives null.
    if (shopId <= 0L || leaderSn.isBlank() || leaderEpoch <= 0 || leaderLeaseId.isBlank()) {
        return null
    }
    return SyncLeaderFenceToken(
        shopId = shopId,
        leaderSn = leaderSn,
        epoch = leaderEpoch,
        leaseId = leaderLeaseId,
    )
}
