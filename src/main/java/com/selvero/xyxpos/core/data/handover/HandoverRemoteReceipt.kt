/*
 * Merges server receipt ids for a handover, so an id once set can be confirmed but never replaced.
 */
package com.selvero.xyxpos.core.data.handover

internal fun HandoverRecoveryRecord.acceptRemoteReceipt(remoteId: Long) = copy(
    remoteAccepted = true,
    remoteHandoverId = mergeRemoteHandoverId(remoteHandoverId, remoteId)
)

/**
 * Both ids must be null or positive: (null, 9) gives 9, (9, null) gives 9, and (9, 8) throws.
 */
internal fun mergeRemoteHandoverId(stored: Long?, received: Long?): Long? {
    require(stored == null || stored > 0) { "已有交班服务器主键无效" }
    require(received == null || received > 0) { "交班服务器回执主键无效" }
    require(stored == null || received == null || stored == received) { "同一交班的服务器回执主键冲突" }
    return received ?: stored
}
