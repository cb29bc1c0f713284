package com.selvero.xyxpos.core.network

import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions

/**
 * One MQTT connection attempt and the client it made. [close] disconnects and closes that client;
 * a session closed while connecting gives no client.
 */
class CoreMqttClientSession(
    private val clientFactory: () -> MqttClient,
    private val optionsFactory: () -> MqttConnectOptions,
) {
    @Volatile
    var currentClient: MqttClient? = null
        private set

    @Volatile
    private var closed = false

    /** Connects a new client, blocking; null when the session was closed first. */
    fun connect(): MqttClient? {
        if (closed) return null
        val client = clientFactory()
        synchronized(this) {
            if (closed) {
                client.close()
                return null
            }
            currentClient = client
        }
        client.connect(optionsFactory())
        if (isCurrentClient(client)) return client
        // close() ran during the blocking connect, which it cannot stop: the client that connected
        // is disconnected and closed here.
        release(client)
        return null
    }

    fun isCurrentClient(client: MqttClient): Boolean = !closed && currentClient === client

    fun close() {
        val client = synchronized(this) {
            closed = true
            currentClient.also { currentClient = null }
        } ?: return
        release(client)
    }

    private fun release(client: MqttClient) {
        try {
            if (client.isConnected) client.disconnect()
        } finally {
            client.close()
        }
    }
}
