/*
 * Tells the local-host listener, if one is registered, whether this device is now host.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun publishRoleState(
    request: DeviceControlRequestContext,
    decision: SyncRoleDecision,
) {
    currentCoroutineContext().ensureActive()
    request.requireCurrent()
    // A null isHost counts as not host.
    OrderSyncBridge.localHostChangedListener?.invoke(decision.localProfile.isHost == true)
    // Rechecked so that a request superseded during the callback still fails.
    request.requireCurrent()
}
