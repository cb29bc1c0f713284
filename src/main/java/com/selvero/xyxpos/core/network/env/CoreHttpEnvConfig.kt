package com.selvero.xyxpos.core.network.env

/**
 * Addresses of one backend environment: HTTP base, image host, MQTT broker and its credentials.
 */
data class CoreHttpEnvConfig(
    val baseUrl: String,
    val imgUrl: String,
    val mqttUrl: String,
    val mqttUsername: String,
    val mqttPassword: String,
)
