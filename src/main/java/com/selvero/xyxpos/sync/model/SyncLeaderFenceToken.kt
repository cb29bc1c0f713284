package com.selvero.xyxpos.sync.model

/** 某一轮 Leader 租约及其唯一有效的 fencing epoch。 */
data class SyncLeaderFenceToken(
    val shopId: Long,
    val leaderSn: String,
    val epoch: Long,
    val leaseId: String
)
