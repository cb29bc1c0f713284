/*
 * Immutable display values for one device in a store's device list.
 */
package com.selvero.xyxpos.selforder.bean

data class SelfStoreDeviceUiState(
    val name: String,
    val serialNumber: String,
    val deviceTypeText: String,
    val roleText: String,
    val online: Boolean?,
    val isCurrentDevice: Boolean,
    val isHost: Boolean
)
