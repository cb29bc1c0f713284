/*
 * Accepts a realtime pickup call only when the current master sent it directly and it carries the
 * current display-source fence. The call then goes through PickupPolicy and is played via
 * PickupRuntime. The session bookkeeping in PickupSync is updated under a lock on that object and
 * resets whenever the source or fence epoch changes.
 */
package com.selvero.xyxpos.sync.pickup

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.core.pickup.PickupPolicy
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

internal object PickupCallHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        // Relayed copies are rejected, because the device that delivered the message must be the
        // one that wrote it.
        require(message.receivedFromSn == message.sourceSn) { "PICKUP_DIRECT_SOURCE_REQUIRED" }
        val manager = requireNotNull(message.receivedSyncManager)
        require(message.sourceSn == PickupSync.master(manager))
        val body = JSON.parseObject(message.body)
        // Throws unless the fence in the body equals the manager's current display-source fence
        // token.
        require(PickupSync.fence(body) == manager.currentDisplaySourceFenceToken())
        // Drops calls from an older session of the same source and fence epoch.
        synchronized(PickupSync) {
            val origin = "${message.sourceSn}:${PickupSync.fence(body).epoch}"
            val session = body.getLongValue("session")
            require(session > 0)
            if (PickupSync.lastApplied == origin) {
                if (session < PickupSync.lastRemoteSession) return
            }
            // A new origin, or a newer session on the same origin, resets lastSequence to 0, while
            // an equal session keeps it. For example, with last origin A:3 and session 5, session
            // 4 returns, session 5 keeps the sequence and session 6 resets it.
            if (PickupSync.lastApplied != origin || session > PickupSync.lastRemoteSession) {
                PickupSync.lastApplied = origin
                PickupSync.lastRemoteSession = session
                PickupSync.lastSequence = 0
            }
        }
        val call = body.getString("call")
        val playback = PickupPolicy.received(
            PickupJson.call(call), message.shopId, message.createdAtMillis, message.receivedAtNanos
        )
        CoreLogger.i("PickupSync", "实时叫号接收 message=$message playback=$playback")
        // When PickupPolicy returns null, nothing is played, although the call is still logged
        // above.
        if (playback != null) PickupRuntime.called(playback)
    }
}
