package com.selvero.xyxpos.core.network

import java.net.URI

/**
 * Checks backend addresses before they are used. An address must parse and name a host. In a
 * production build a cleartext address (http, tcp, ws) is accepted only when cleartext is allowed.
 * A failing address throws IllegalArgumentException; a passing one is returned trimmed.
 */
internal object CoreTransportSecurityPolicy {
    private val SECURE_HTTP = setOf("https")
    private val CLEARTEXT_HTTP = setOf("http")
    private val SECURE_MQTT = setOf("ssl", "mqtts", "wss")
    private val CLEARTEXT_MQTT = setOf("tcp", "ws")

    fun requireSecureHttpUrl(
        rawUrl: String,
        allowCleartext: Boolean = PosNetworkConfig.ALLOW_CLEARTEXT_HTTP,
        productionBuild: Boolean = true,
    ): String = requireUrl(rawUrl, SECURE_HTTP, CLEARTEXT_HTTP, allowCleartext, productionBuild)

    fun requireSecureMqttUrl(
        rawUrl: String,
        allowCleartext: Boolean = PosNetworkConfig.ALLOW_CLEARTEXT_MQTT,
        productionBuild: Boolean = true,
    ): String = requireUrl(rawUrl, SECURE_MQTT, CLEARTEXT_MQTT, allowCleartext, productionBuild)

    private fun requireUrl(
        rawUrl: String,
        secureSchemes: Set<String>,
        cleartextSchemes: Set<String>,
        allowCleartext: Boolean,
        productionBuild: Boolean,
    ): String {
        val url = rawUrl.trim()
        val uri = try {
            URI(url)
        } catch (error: Exception) {
            throw IllegalArgumentException("address does not parse: $url", error)
        }
        val scheme = uri.scheme?.lowercase()
        require(scheme != null && scheme in secureSchemes + cleartextSchemes) { "address scheme not supported: $url" }
        require(!uri.host.isNullOrBlank()) { "address has no host: $url" }
        require(!productionBuild || allowCleartext || scheme in secureSchemes) { "cleartext address refused: $url" }
        return url
    }
}
