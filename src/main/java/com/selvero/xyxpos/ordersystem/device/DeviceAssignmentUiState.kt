/*
 * Immutable state for the device assignment screen: device identity, sync channel and device type,
 * LAN ports and address, role and master texts, readiness and operation flags, and the discovered
 * peer list.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncDeviceType

/**
 * Every field has a default, so the no-argument constructor gives a complete initial state, and
 * copy() can change single fields while keeping the rest.
 */
data class DeviceAssignmentUiState(
    val sn: String = "",
    val activeSn: String = "",
    val displayName: String = "",
    val channelType: SyncChannelType = SyncChannelType.LAN,
    val deviceType: SyncDeviceType = SyncDeviceType.POS,
    val lanBroadcastPort: String = "18961",
    val lanTcpPort: String = "18962",
    val lanAddress: String = "127.0.0.1",
    val localRoleText: String = "--",
    val currentMasterText: String = "--",
    val decisionReasonText: String = "--",
    val syncStatusText: String = "",
    val isReady: Boolean = false,
    val canSetLocalMaster: Boolean = false,
    val isOperating: Boolean = false,
    val peerDiscoveryReady: Boolean = false,
    val peerItems: List<DeviceAssignmentPeerUiState> = emptyList(),
)
