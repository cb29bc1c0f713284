package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.recovery.bootstrapControlPeer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Handles a bootstrap control message. It rejects a dining-queue device on either side, then runs
 * the database bootstrap exchange on Dispatchers.IO so the caller does not wait on it.
 */
internal object DatabaseBootstrapHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        val request = OrderSyncTaskService.requireControlRequestContext(
            requireNotNull(message.receivedSyncManager),
            requireNotNull(message.receivedShopScopeToken)
        )
        val peer = bootstrapControlPeer(request.manager, message)
        // Throws if no role decision exists yet. The captured profile lets later checks detect
        // that the local host role changed.
        val currentProfile = checkNotNull(request.manager.latestRoleDecision?.localProfile)
        require(
            currentProfile.deviceType != SyncDeviceType.DINING_QUEUE &&
                peer.profile.deviceType != SyncDeviceType.DINING_QUEUE
        ) {
            "排队机只同步排队数据 " +
                "token=${request.token} peer=${peer.profile}"
        }
        // A "kind" of "request" or "imported" is served by this device as host, so the host role
        // is checked again at every step. A missing "kind" throws before anything is launched.
        val servedAsHost = JSONObject(message.body).getString("kind") in setOf("request", "imported")
        OrderSyncTaskService.scope.launch(Dispatchers.IO) {
            // Checked again inside the launched coroutine, because the request may have gone
            // stale after handle returned.
            validateOrigin(request, requireHost = servedAsHost, profile = currentProfile)
            OrderSyncTaskService.receiveDatabaseBootstrap(
                message = message,
                peer = peer,
                profile = currentProfile,
                controlContext = request,
                runsOnControlScope = servedAsHost,
            )
        }
    }

    /**
     * Requires the request to be current and, when [requireHost] is set, that the local device
     * still serves as the same host it was when [profile] was captured.
     */
    internal fun validateOrigin(
        requestContext: DeviceControlRequestContext,
        requireHost: Boolean,
        profile: SyncDeviceProfile
    ) {
        requestContext.requireCurrent()
        if (requireHost) {
            val local = requestContext.manager.latestRoleDecision?.localProfile
            // A missing local profile also fails, as does any change in host flag, serial,
            // mastership start, protocol version or HMAC key id.
            if (local?.isHost != true || local.sn != profile.sn ||
                local.masterSinceMillis != profile.masterSinceMillis ||
                local.businessProtocolVersion != profile.businessProtocolVersion ||
                local.businessHmacKeyId != profile.businessHmacKeyId
            ) {
                error("BOOTSTRAP_SERVING_AUTHORITY_CHANGED original=$profile current=$local")
            }
        }
    }
}
