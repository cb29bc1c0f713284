/*
 * Completes the waiting request in PickupSync.pending whose id matches a direct reply from the
 * current master.
 */
package com.selvero.xyxpos.sync.pickup

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

internal object PickupDirectHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        require(message.receivedFromSn == message.sourceSn) { "PICKUP_DIRECT_SOURCE_REQUIRED" }
        val body = JSON.parseObject(message.body)
        val manager = requireNotNull(message.receivedSyncManager)
        require(message.sourceSn == PickupSync.master(manager))
        // Error replies skip the fence check, so they still reach the pending request.
        if (!body.containsKey("error")) {
            require(PickupSync.fence(body) == manager.currentDisplaySourceFenceToken())
        }
        // If no entry matches the id, the reply is dropped without error.
        PickupSync.pending[body.getString("id")]?.complete(body)
    }
}
