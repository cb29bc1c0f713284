package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo

/** Devices accepted for upload, and devices whose identity changed. */
data class AuthoritativeDeviceUploadSelection(
    val accepted: List<CoreDeviceRuntimeInfo>,
    val changedIdentity: List<CoreDeviceRuntimeInfo>,
)
