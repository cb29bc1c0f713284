/*
 * Decides whether an incoming remote inventory snapshot applies by comparing versions, content,
 * local dirtiness and authority, and computes the next local version.
 */
package com.selvero.xyxpos.core.data.goods

/** 远端库存快照合并决策：按版本比较；权威快照可覆盖同版本或本地未同步的目标。 */
internal fun decideRemoteInventorySnapshot(
    currentExists: Boolean,
    currentVersion: Int,
    incomingVersion: Int,
    currentTargetDirty: Boolean,
    sameInventoryContent: Boolean,
    authoritative: Boolean = false
): RemoteInventorySnapshotDecision {
    // A non-positive incoming version is always rejected, and an existing local entry without a
    // positive version is rejected unless the snapshot is authoritative.
    if (incomingVersion <= 0 || currentExists && currentVersion <= 0 && !authoritative) {
        return RemoteInventorySnapshotDecision.REJECT_STALE_OR_CONFLICT
    }
    if (!currentExists) return RemoteInventorySnapshotDecision.APPLY
    if (incomingVersion < currentVersion) return RemoteInventorySnapshotDecision.IGNORE_SUPERSEDED
    // With equal versions, identical content is a replay, and different content applies only when
    // the snapshot is authoritative.
    if (incomingVersion == currentVersion) {
        if (sameInventoryContent) return RemoteInventorySnapshotDecision.IDENTICAL_REPLAY
        return if (authoritative) {
            RemoteInventorySnapshotDecision.APPLY
        } else {
            RemoteInventorySnapshotDecision.REJECT_STALE_OR_CONFLICT
        }
    }
    // A newer version still loses to different unsynced local content unless the snapshot is
    // authoritative.
    if (currentTargetDirty && !sameInventoryContent && !authoritative) {
        return RemoteInventorySnapshotDecision.REJECT_STALE_OR_CONFLICT
    }
    return RemoteInventorySnapshotDecision.APPLY
}

/** 返回下一个库存版本号；当前版本为负或已达上限时拒绝。 */
internal fun nextGoodsInventoryVersion(currentVersion: Int?): Int {
    // A null version starts at 0, so the first version is 1.
    val version = currentVersion ?: 0
    if (version < 0 || version == Int.MAX_VALUE) {
        throw IllegalArgumentException("库存版本已达到上限")
    }
    return version + 1
}
