/*
 * Marks a peer device online when its heartbeat arrives, but only if the coroutine is still active
 * and the manager's membership runtime passes OrderSyncTaskService's check for this token. The
 * store write runs inside ShopDataScope.withUnchanged with that same token.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.presence.DeviceHeartbeatPayload
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun handleDeviceHeartbeatOnline(
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
    identityContext: Context,
    payload: DeviceHeartbeatPayload,
    identity: OrderSyncTaskService.PeerBackendDeviceIdentity
) {
    // Throws CancellationException before any check if the coroutine has been cancelled.
    currentCoroutineContext().ensureActive()
    OrderSyncTaskService.requireMembershipRuntime(manager, token)
    ShopDataScope.withUnchanged(token) {
        CoreDeviceOnlineStore.markOnline(
            identityContext,
            payload.sn,
            "",
            identity.backendDeviceId
        )
    }
}
