/*
 * Pairs a device's profile with its location in one value.
 */
package com.selvero.xyxpos.sync.model

data class SyncPeer(
    val profile: SyncDeviceProfile,
    val location: SyncDeviceLocation
)
