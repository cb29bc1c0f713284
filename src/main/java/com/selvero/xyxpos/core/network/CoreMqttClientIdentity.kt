package com.selvero.xyxpos.core.network

import java.util.UUID

/**
 * MQTT client ids: the app role and the device serial, plus a random part so an old connection of
 * the same device never takes over the new one.
 */
object CoreMqttClientIdentity {
    fun createClientId(role: String, deviceSn: String): String {
        val sn = deviceSn.trim().filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        val suffix = UUID.randomUUID().toString().replace("-", "").take(8)
        return "${role}_${sn}_$suffix"
    }
}
