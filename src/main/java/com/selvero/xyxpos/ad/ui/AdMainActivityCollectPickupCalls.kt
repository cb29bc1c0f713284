/*
 * Collects PickupRuntime.calls through collectIsolated and hands each emitted call to
 * announcePickupCall.
 */
package com.selvero.xyxpos.ad.ui

import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.pickup.PickupRuntime

internal suspend fun AdMainActivity.collectPickupCalls() {
    PickupRuntime.calls.collectIsolated { call ->
        announcePickupCall(call)
    }
}
