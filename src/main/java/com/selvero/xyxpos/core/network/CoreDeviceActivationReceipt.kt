package com.selvero.xyxpos.core.network

import com.alibaba.fastjson.JSONObject

/**
 * What an active activation answer proves: the device's token and its backend identity. The
 * backend serial must be this device's hardware serial.
 */
class CoreDeviceActivationReceipt private constructor(
    val accessToken: String,
    val expiresInSeconds: Long?,
    val deviceId: Long,
    val sn: String,
    val shopId: Long,
) {
    companion object {
        /**
         * Reads access_token, expires_in, deviceId, sn and shopId. A missing token, a non-positive
         * id, or a serial other than [hardwareSn] throws IllegalArgumentException.
         */
        fun fromOAuth(body: JSONObject, hardwareSn: String): CoreDeviceActivationReceipt {
            val accessToken = body.getString("access_token")?.trim().orEmpty()
            require(accessToken.isNotBlank()) { "activation answer has no access_token" }
            val deviceId = body.getLong("deviceId")
            require(deviceId != null && deviceId > 0L) { "activation answer has no device id" }
            val shopId = body.getLong("shopId")
            require(shopId != null && shopId > 0L) { "activation answer has no shop id" }
            val sn = body.getString("sn")?.trim().orEmpty()
            require(sn.isNotBlank() && sn == hardwareSn.trim()) {
                "activation answer is for another device: backend=$sn hardware=$hardwareSn"
            }
            val expiresInSeconds = body.getLong("expires_in")?.takeIf { it > 0L }
            return CoreDeviceActivationReceipt(accessToken, expiresInSeconds, deviceId, sn, shopId)
        }
    }
}
