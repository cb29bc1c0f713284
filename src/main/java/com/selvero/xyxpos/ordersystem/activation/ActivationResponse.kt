package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.ordersystem.device.VerifiedCurrentDeviceBinding

/**
 * 激活返回的信息。
 */
data class ActivationResponse(
    val active: Boolean,
    val accessToken: String,
    val verifiedBinding: VerifiedCurrentDeviceBinding?,
    val expiresInSeconds: Long? = null,
)
