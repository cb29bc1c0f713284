/*
 * Turns sync-channel events from one MasterSlaveSyncManager into queued order-sync work. Most
 * handlers act only while that manager is the instance published as
 * OrderSyncTaskService.syncManager and the current shop scope matches the peer's or message's
 * shop. Peer discovery and credential rejection schedule recovery steps keyed by device serial.
 * Shop observations and membership notices are offered to keyed queues. Incoming messages are
 * wrapped in a delivery whose validate and consume steps recheck the control request captured when
 * the delivery was prepared.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.core.LanControlRequests
import com.selvero.xyxpos.sync.core.SyncEventListener
import com.selvero.xyxpos.sync.core.SyncIncomingMessageDelivery
import com.selvero.xyxpos.sync.message.BusinessMessageCodec
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.model.canReceiveBusinessMessages
import com.selvero.xyxpos.sync.model.shouldSendShopSyncCredentials
import com.selvero.xyxpos.sync.order.OrderSyncTaskService.controlRequestContext
import com.selvero.xyxpos.sync.order.OrderSyncTaskService.deviceShopObservations
import com.selvero.xyxpos.sync.order.OrderSyncTaskService.handleIncomingMessage
import com.selvero.xyxpos.sync.order.OrderSyncTaskService.membershipNotices
import com.selvero.xyxpos.sync.order.OrderSyncTaskService.scheduleConfirmedPeerSynchronization
import com.selvero.xyxpos.sync.order.OrderSyncTaskService.scheduleRecoverySteps
import com.selvero.xyxpos.sync.order.OrderSyncTaskService.scheduleRoleRecovery
import com.selvero.xyxpos.sync.order.OrderSyncTaskService.syncManager
import java.util.concurrent.CancellationException

internal class OrderSyncEventListener(
    private val manager: MasterSlaveSyncManager
) : SyncEventListener {
    /**
     * Device-presence recovery is scheduled before the business-message check, so it runs for any
     * same-shop peer. Credential repair or synchronization further needs a control request, a
     * published role decision and a local profile.
     */
    override fun onPeerDiscovered(peer: SyncPeer) {
        val captureToken = ShopDataScope.captureTokenOrNull()
        if (syncManager === manager &&
            captureToken !== null &&
            captureToken.shopId == peer.profile.shopId
        ) {
            scheduleRecoverySteps(
                manager = manager,
                token = captureToken,
                steps = arrayOf(
                    "devicePresence:${peer.profile.sn}" to devicePresenceStep(manager, peer)
                )
            )
        }
        if (!peer.profile.canReceiveBusinessMessages()) return
        CoreLogger.d(
            "OrderSyncTaskService",
            "order sync peer discovered sn=${peer.profile.sn}, type=${peer.profile.deviceType}"
        )
        val request = controlRequestContext(manager) ?: return
        val decision = request.readPublishedRole() ?: return
        val localProfile = decision.localProfile ?: return
        // Credential repair and confirmed synchronization are exclusive: a peer that still needs
        // shop credentials gets only the repair step on this discovery.
        if (localProfile.shouldSendShopSyncCredentials(peer.profile, true)) {
            schedulePeerCredentialRepair(peer.profile.sn, request)
            return
        }
        scheduleConfirmedPeerSynchronization(
            request = request,
            peerSn = peer.profile.sn
        )
    }

    override fun onBusinessCredentialsRejected(peer: SyncPeer) {
        val token = ShopDataScope.captureTokenOrNull() ?: return
        if (syncManager !== manager || token.shopId != peer.profile.shopId) return
        // The request is used only if its token equals the token just captured, so a repair is
        // never scheduled under a request bound to another scope.
        val request = controlRequestContext(manager)?.takeIf { it.token == token } ?: return
        schedulePeerCredentialRepair(peer.profile.sn, request)
    }

    private fun schedulePeerCredentialRepair(sn: String, request: DeviceControlRequestContext) {
        val token = request.token
        // The step is keyed "credentials:" plus the serial and runs with the request's own token,
        // not a newly captured one.
        scheduleRecoverySteps(
            manager = manager,
            token = token,
            steps = arrayOf(
                "credentials:$sn" to peerCredentialRepairStep(sn, request, token)
            )
        )
    }

    /**
     * The request, database result, role decision and fence token are snapshotted here, so
     * validate and consume detect later changes instead of silently adopting them.
     */
    override fun prepareMessageDelivery(message: SyncMessage): SyncIncomingMessageDelivery {
        val request = controlRequestContext(manager)
        // Cancellation is propagated; any other failure is carried as a failed Result.
        val recoverySource = try {
            Result.success(CoreDatabaseManager.getDatabase())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        val deliveryDecision = manager.getLatestRoleDecision()
        val fenceToken = manager.currentLocalLeaderFenceToken()
        // The recovery source is resolved only on first use; requireNotNull throws if no control
        // request existed when the delivery was prepared.
        val resolveRecoverySource = lazy(LazyThreadSafetyMode.NONE) {
            val capturedRequest = requireNotNull(request)
            capturedRequest.captureBackendOrderRecoverySource(deliveryDecision)
        }
        // Consume first offers the message to LanControlRequests. If that does not handle it and a
        // request was captured, the message goes to handleIncomingMessage with the snapshotted
        // token and decision. Otherwise the message is dropped.
        return SyncIncomingMessageDelivery(
            validate = {
                if (request !== null) {
                    // A message prepared without a request is cancelled if a request has appeared
                    // since, so it cannot run under a binding made after it arrived.
                    request.requireCurrent()
                } else if (controlRequestContext(manager) !== null) {
                    throw CancellationException(
                        "未发布入站来源不能借后来绑定执行 " +
                            "shopId=${message.shopId} source=${message.fromSn}"
                    )
                }
            },
            consume = {
                val handled = LanControlRequests.receive(
                    manager = manager,
                    message = message,
                    validate = {
                        val capturedRequest = requireNotNull(request) { "CONTROL_SOURCE_RUNTIME_UNAVAILABLE" }
                        capturedRequest.requireCurrent()
                        if (resolveRecoverySource.isInitialized()) {
                            // The recovery source is rechecked only if the handler already
                            // resolved it, so validation never triggers that resolution itself.
                            resolveRecoverySource.value.requireCurrent()
                        }
                        require(message.shopId == capturedRequest.token.shopId)
                    },
                    handler = prepareMessageDeliveryStep(
                        request = request,
                        manager = manager,
                        fenceToken = fenceToken,
                        recoverySource = recoverySource,
                        message = message,
                        resolveRecoverySource = resolveRecoverySource,
                        decision = deliveryDecision
                    )
                )
                if (handled) return@SyncIncomingMessageDelivery
                val capturedRequest = request ?: return@SyncIncomingMessageDelivery
                handleIncomingMessage(
                    manager = manager,
                    message = message,
                    token = capturedRequest.token,
                    decision = deliveryDecision,
                    recoverySource = recoverySource
                )
            }
        )
    }

    override fun onRoleDecisionChanged(decision: SyncRoleDecision) {
        // A decision from a manager that is not yet published is logged and not acted on.
        if (syncManager !== manager) {
            CoreLogger.i("OrderSyncTaskService", "defer isHost recovery until manager published decision=$decision")
            return
        }
        scheduleRoleRecovery(manager, decision)
    }

    override fun onPeerShopObserved(localShopId: Long, peer: SyncPeer) {
        if (syncManager !== manager) return
        val token = ShopDataScope.captureTokenOrNull()
        if (token === null || token.shopId != localShopId) return
        // Observations are queued under the pair of scope token and peer serial, with the manager,
        // token and peer carried as the value.
        deviceShopObservations.offer(
            key = token to peer.profile.sn,
            value = Triple(manager, token, peer)
        )
    }

    override fun onDeviceMembershipReceived(message: SyncMessage) {
        if (syncManager !== manager) return
        // Unlike the other handlers, this one uses the non-null capture, and require throws if the
        // message shop differs from the current scope, before the payload is decoded.
        val token = ShopDataScope.captureToken()
        require(token.shopId == message.shopId)
        val notice = BusinessMessageCodec.decode(message.payload.body, message.shopId)
        membershipNotices.offer(
            key = token to message.fromSn,
            value = Triple(manager, token, notice)
        )
    }

    override fun onDevicePresenceChanged(sn: String, online: Boolean) {
        if (syncManager !== manager) return
        // The serial and online flag are not used; a presence change only notifies the device
        // directory.
        CoreDeviceDirectory.notifyChanged()
    }

    override fun onError(throwable: Throwable) {
        // Channel errors are only logged and do not stop or reschedule anything.
        CoreLogger.e("OrderSyncTaskService", "order sync channel error", throwable)
    }
}
