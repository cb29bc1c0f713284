/*
 * Answers a pickup request that a peer device sent directly to this device. The handler checks the
 * sender, this device's host role and the leader fence, and whether the peer may perform the
 * requested operation. It then runs that operation through PickupSync, reads the current snapshot
 * and sends it back to the sender as a PICKUP_RESPONSE. Ad displays get a trimmed snapshot. Any
 * exception other than cancellation is logged and answered with an error response, as long as the
 * context is still current.
 */
package com.selvero.xyxpos.sync.pickup

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.CdsScreenAssignments
import com.selvero.xyxpos.core.pickup.CdsScreenPurpose
import com.selvero.xyxpos.core.pickup.PickupCall
import com.selvero.xyxpos.core.pickup.PickupFact
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.core.pickup.PickupOrder
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.pickup.PickupSnapshot
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler
import com.selvero.xyxpos.sync.model.SyncDeviceType
import java.util.concurrent.CancellationException

/** Receives pickup request messages and answers with a pickup snapshot. */
data object PickupRequestHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        // Relayed messages fail here, before the try block, so they throw out of the handler
        // without getting any reply.
        require(message.receivedFromSn == message.sourceSn) { "PICKUP_DIRECT_SOURCE_REQUIRED" }
        val manager = requireNotNull(message.receivedSyncManager)
        val scope = requireNotNull(message.receivedShopScopeToken)
        val database = message.receivedDatabase ?: CoreDatabaseManager.getDatabase()
        // The fence token is captured when the message arrives, so a request stamped under a
        // different leader is rejected as PICKUP_MASTER_CHANGED.
        val context = PickupSync.Origin(
            manager,
            scope,
            database,
            manager.currentLocalLeaderFenceToken(),
        )
        // This parse sits outside the try block, so a malformed body throws without a reply. A
        // null result fails at request!! inside the try, and that error reply carries a null id.
        val request = JSON.parseObject(message.body)
        try {
            PickupSync.requireHost(context)
            require(PickupSync.fence(request!!) == context.fence) { "PICKUP_MASTER_CHANGED" }
            // single throws when no peer matches the source sn, or when more than one does, and
            // the request then ends in an error reply.
            val peer = manager.businessPeers.single { it.profile.sn == message.sourceSn }
            val operation = request.getString("operation")!!
            // The action is only derived when a command field is present; otherwise the access
            // policy receives a null action.
            val action = request.getString("command")?.let { PickupJson.command(it)?.action }
            require(PickupAccessPolicy.allows(peer.profile.deviceType, operation, action)) {
                "PICKUP_DEVICE_FORBIDDEN"
            }
            // This stays null for every operation except "command", so only executed commands are
            // announced.
            var command: PickupCall? = null
            when (operation) {
                "read" -> Unit
                "rules" -> PickupSync.refreshRules(context, tolerateFailure = false)
                "autoRule" -> PickupSync.saveAutoRule(context, request.getString("autoRule"))
                "screens" -> PickupSync.saveScreens(
                    context,
                    PickupJson.screens(request.getString("screens")),
                )
                "command" -> {
                    // operatorSn is replaced with the sender's sn, so whatever operator the
                    // payload names is ignored.
                    val payload = PickupJson.command(request.getString("command"))
                        .copy(operatorSn = message.sourceSn)
                    command = PickupSync.execute(context, payload)
                }
                else -> error("PICKUP_UNKNOWN_OPERATION")
            }
            command?.let { call ->
                PickupSync.scope.launchIsolated {
                    InitializeAnnounce(context, call)()
                }
            }
            // The snapshot is read after the operation has run, so the reply reflects its effect.
            var snapshot = PickupSync.read(context)
            // Ad displays get reduced orders and only their own screen config.
            if (peer.profile.deviceType == SyncDeviceType.AD_DISPLAY) {
                // Each order keeps its listed fields, but its fact holds only the shop id, order
                // id and collectedAt. The screens list becomes one entry: this peer's effective
                // PICKUP assignment renamed to its display name, or a default config with its sn
                // and name.
                snapshot = snapshot.copy(
                    orders = snapshot.orders.map { order ->
                        PickupOrder(
                            orderId = order.orderId,
                            takeNo = order.takeNo,
                            orderType = order.orderType,
                            createdAt = order.createdAt,
                            ready = order.ready,
                            readyAt = order.readyAt,
                            fact = PickupFact(scope.shopId, order.orderId, collectedAt = order.fact.collectedAt),
                            orderSource = order.orderSource,
                            splitSequence = order.splitSequence,
                            deskName = order.deskName,
                            orderSn = order.orderSn,
                        )
                    },
                    screens = listOf(
                        CdsScreenAssignments.read(database, scope)
                            .effective(CdsScreenPurpose.PICKUP, peer.profile.sn)
                            ?.copy(name = peer.profile.displayName)
                            ?: PickupScreenConfig(
                                sn = peer.profile.sn,
                                name = peer.profile.displayName,
                            ),
                    ),
                )
            }
            // The host check runs again because the role may have changed during the suspending
            // steps above; a failure here goes to the error reply.
            PickupSync.requireHost(context)
            PickupSync.send(
                context,
                BusinessMessageType.PICKUP_RESPONSE,
                PickupSync.response(
                    context,
                    request.getString("id"),
                    snapshot,
                ),
                message.sourceSn,
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that it is not turned into an error response.
            throw error
        } catch (error: Exception) {
            CoreLogger.e(
                "PickupSync",
                "取餐请求失败 source=${message.sourceSn} token=$scope " +
                    "body=${message.body}",
                error,
            )
            // If the context is no longer current, no error reply is sent.
            if (!PickupSync.isCurrent(context)) return
            PickupSync.send(
                context,
                BusinessMessageType.PICKUP_RESPONSE,
                JSONObject().apply {
                    put("id", request?.getString("id"))
                    put("error", error.toString())
                }.toJSONString(),
                message.sourceSn,
            )
        }
    }
}
