/*
 * Derives a deterministic inbox event ID for an order task from its shop, source node and command
 * ID, rejecting a non-positive shop or blank IDs.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.sync.task.SyncDataTaskCodec

object OrderTaskInboxIdentity {
    fun eventId(
        shopId: Long,
        sourceSn: String,
        commandId: String
    ): String {
        require(shopId > 0L) { "Order task Inbox requires shopId" }
        require(sourceSn.isNotBlank()) { "Order task Inbox requires sourceSn" }
        require(commandId.isNotBlank()) { "Order task Inbox requires stable commandId" }
        // Serializing the three values as a JSON array keeps the field boundaries intact before
        // the content reaches stableTaskId.
        return SyncDataTaskCodec.stableTaskId(
            namespace = "order_inbox",
            content = JSON.toJSONString(listOf(shopId, sourceSn, commandId))
        )
    }
}
