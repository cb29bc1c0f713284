package com.selvero.xyxpos.sync.presence

/**
 * 心跳确认消息内容。
 *
 * @property heartbeatId 被确认的心跳 id
 * @property acknowledgedAtMillis 确认时间（毫秒）
 * @property replicaSnapshotRequired 是否要求副本快照，未携带时为 null
 * @property replicaSnapshotSession 副本快照会话，未携带时为 null
 */
data class DeviceHeartbeatAckPayload(
    val heartbeatId: String,
    val acknowledgedAtMillis: Long,
    val replicaSnapshotRequired: Boolean? = null,
    val replicaSnapshotSession: String? = null,
)
