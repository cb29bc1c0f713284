/*
 * Builds a deterministic id string: identical inputs always give the same id, and the body enters
 * only as a SHA-256 hex digest rather than as raw text.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.BusinessMessageType
import java.security.MessageDigest

/**
 * 审核结果和审核状态快照共享同一个业务事实 key，因此消息 id 必须显式带上消息类型。
 */
@OptIn(ExperimentalStdlibApi::class)
fun approvalSnapshotMessageId(
    type: BusinessMessageType,
    shopId: Long,
    detailId: Long,
    decision: String,
    body: String
): String {
    // Any other message type, or a non-positive shop or detail id, throws
    // IllegalArgumentException.
    require(type == BusinessMessageType.ORDER_AUDIT_RESULT || type == BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED)
    require(shopId > 0L && detailId > 0L)
    return "approval_snapshot_v2_${type.name}_${shopId}_${detailId}_${decision}_" +
        MessageDigest.getInstance("SHA-256").digest(body.toByteArray(Charsets.UTF_8)).toHexString()
}
