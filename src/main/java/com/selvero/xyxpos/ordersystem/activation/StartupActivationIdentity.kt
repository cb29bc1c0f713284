package com.selvero.xyxpos.ordersystem.activation

/** Runtime identity for a one-time startup activation result. */
internal data class StartupActivationIdentity(
    val deviceSn: String,
    val bindingGeneration: Long,
    val baseUrl: String,
)
