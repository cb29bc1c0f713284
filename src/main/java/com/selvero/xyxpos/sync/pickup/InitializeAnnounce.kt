/*
 * Holds an origin and a call for the initialization flow's broadcast.
 */
package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.core.pickup.PickupCall

/**
 * 转发层：初始化流程中，把叫号交给 [PickupSync.announce] 广播。
 */
internal class InitializeAnnounce(
    private val origin: PickupSync.Origin,
    private val call: PickupCall,
) {
    /**
     * Both fields are passed as given, so announce receives the constructor's values.
     */
    operator fun invoke() {
        PickupSync.announce(origin, call)
    }
}
