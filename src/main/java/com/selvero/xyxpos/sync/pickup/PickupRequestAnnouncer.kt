/*
 * When invoked, hands its stored origin and call to PickupSync.announce.
 */
package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.core.pickup.PickupCall

private class PickupRequestAnnouncer(
    private val origin: PickupSync.Origin,
    private val call: PickupCall
) {
    suspend operator fun invoke() { PickupSync.announce(origin, call) }
}
