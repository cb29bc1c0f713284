/*
 * Runs a pickup operation on this device when it holds the local leader fence, or otherwise
 * forwards it over master-slave sync to the display source leader. The remote path registers a
 * deferred in PickupSync.pending under a random id, sends the request and waits with a timeout. It
 * then checks that neither origin nor fence changed before publishing the returned snapshot.
 * Ordering state in PickupSync (lastApplied, lastRemoteSession, lastSequence) is read and written
 * only inside synchronized(PickupSync).
 */
package com.selvero.xyxpos.sync.pickup

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.pickup.PickupCommand
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID

internal suspend fun requestPickup(
    token: ShopDataScopeToken,
    operation: String,
    command: PickupCommand?,
    screens: List<PickupScreenConfig>?,
    autoRule: String?,
) {
    ShopDataScope.requireUnchanged(token)
    val manager = PickupSync.managerProvider() ?: throw IllegalArgumentException("PICKUP_MASTER_UNAVAILABLE")
    // The fence captured here is the local leader fence, and null means this device is not the
    // local leader.
    val origin = PickupSync.Origin(manager, token, CoreDatabaseManager.database, manager.currentLocalLeaderFenceToken())
    if (origin.fence == null) {
        // Not the local leader: forward the request to the display source and apply the snapshot it replies with.
        val fence = manager.currentDisplaySourceFenceToken() ?: throw IllegalArgumentException("PICKUP_MASTER_UNAVAILABLE")
        val target = fence.leaderSn
        val id = UUID.randomUUID().toString()
        val result = CompletableDeferred<JSONObject>()
        // The id is put into pending before sending, so it is already there when a reply can
        // arrive.
        PickupSync.pending[id] = result
        // On every exit, including timeout and errors, the finally block removes the pending entry
        // and cancels the deferred.
        try {
            PickupSync.send(origin, BusinessMessageType.PICKUP_REQUEST, JSONObject().apply { put("id", id); put("fence", fence); put("operation", operation); put("command", command); put("screens", screens); put("autoRule", autoRule) }.toJSONString(), target)
            // autoRule gets 45 seconds and every other operation 8 seconds, and a timeout turns
            // into PICKUP_MASTER_TIMEOUT.
            val reply = withTimeoutOrNull(if (operation == "autoRule") 45_000L else 8_000L) { result.await() } ?: throw IllegalStateException("PICKUP_MASTER_TIMEOUT")
            // A reply is rejected if the leader or display source fence changed while waiting.
            if (!PickupSync.isCurrent(origin) || manager.currentDisplaySourceFenceToken() != fence) throw IllegalStateException("PICKUP_MASTER_CHANGED")
            if (reply.containsKey("error")) throw IllegalStateException(reply.getString("error"))
            val snapshot = PickupJson.snapshot(reply.getString("snapshot"))
            require(snapshot.shopId == token.shopId)
            synchronized(PickupSync) {
                // The key is leader SN plus epoch, and a different key resets the ordering so any
                // snapshot is accepted.
                val key = "$target:${reply.getString("epoch")}"
                val session = reply.getLongValue("session")
                val sequence = reply.getLongValue("sequence")
                require(session > 0L && sequence > 0L)
                // Only publish snapshots that are not older than the last one applied from the same leader epoch.
                if (PickupSync.lastApplied != key || session > PickupSync.lastRemoteSession || session == PickupSync.lastRemoteSession && sequence >= PickupSync.lastSequence) { PickupSync.lastApplied = key; PickupSync.lastRemoteSession = session; PickupSync.lastSequence = sequence; PickupRuntime.publish(snapshot) }
            }
        } finally { PickupSync.pending.remove(id); result.cancel() }
        return
    }
    // Only "command" yields work to announce, and an unknown operation just republishes the
    // current state.
    val work = when (operation) {
        "command" -> PickupSync.execute(origin, requireNotNull(command).copy(operatorSn = requireNotNull(origin.fence).leaderSn))
        "screens" -> { PickupSync.saveScreens(origin, requireNotNull(screens)); null }
        "autoRule" -> { PickupSync.saveAutoRule(origin, requireNotNull(autoRule)); null }
        "rules" -> { PickupSync.refreshRules(origin, tolerateFailure = false); null }
        else -> null
    }
    PickupSync.publish(PickupSync.read(origin), origin)
    // The announce is launched separately, so the caller does not wait for it.
    work?.let { PickupSync.scope.launchIsolated { PickupSync.announce(origin, it) } }
}
