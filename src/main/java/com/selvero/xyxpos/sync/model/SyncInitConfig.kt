/*
 * Pairs the local profile and location with a peer auto-discovery flag that defaults to true.
 */
package com.selvero.xyxpos.sync.model

data class SyncInitConfig(
    val localProfile: SyncDeviceProfile,
    val localLocation: SyncDeviceLocation,
    val autoDiscoverPeers: Boolean = true
)
