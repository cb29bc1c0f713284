package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.sync.model.SyncDeviceType

/**
 * Immutable device identity carried along with backend push handling.
 */
data class BackendPushIdentity(
    val deviceId: Long,
    val shopId: Long,
    val bindingGeneration: Long,
    val deviceSn: String,
    val deviceType: SyncDeviceType,
    val host: Boolean,
)
