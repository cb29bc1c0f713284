/*
 * Passes each pickup call emitted by PickupRuntime.calls to PickupSync.handlePickupCall, along
 * with the manager provider and context.
 */
package com.selvero.xyxpos.sync.pickup

import android.content.Context

import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.sync.MasterSlaveSyncManager

internal suspend fun collectPickupCalls(provider: () -> MasterSlaveSyncManager?, context: Context) {
    PickupRuntime.calls.collectIsolated { call -> PickupSync.handlePickupCall(provider, context, call) }
}
