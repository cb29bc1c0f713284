/*
 * Holds an origin and a call for the auto-call flow's broadcast.
 */
package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.core.pickup.PickupCall

/**
 * 转发层：自动叫号流程中，把叫号交给 [PickupSync.announce] 广播。
 */
internal class AutoCallAnnounce(
    private val origin: PickupSync.Origin,
    private val call: PickupCall,
) {
    /**
     * Nothing guards against repeats, so each invocation announces again.
     */
    operator fun invoke() {
        PickupSync.announce(origin, call)
    }
}
