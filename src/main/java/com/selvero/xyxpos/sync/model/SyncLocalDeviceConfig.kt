/*
 * Describes a local device by SN, display name, channel and type, plus its LAN broadcast and TCP
 * ports.
 */
package com.selvero.xyxpos.sync.model

data class SyncLocalDeviceConfig(
    val sn: String,
    val displayName: String,
    val channelType: SyncChannelType,
    val deviceType: SyncDeviceType,
    val lanBroadcastPort: Int,
    val lanTcpPort: Int
)
