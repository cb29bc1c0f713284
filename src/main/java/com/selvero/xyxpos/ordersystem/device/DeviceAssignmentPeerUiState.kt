/*
 * Holds the display fields for one listed peer device; both capability flags default to false.
 */
package com.selvero.xyxpos.ordersystem.device

data class DeviceAssignmentPeerUiState(
    val sn: String,
    val displayName: String,
    val roleText: String,
    val deviceTypeText: String,
    val addressText: String,
    val isMaster: Boolean,
    val canSetAsMaster: Boolean = false,
    val isCurrentLocalDevice: Boolean = false
)
