package com.selvero.xyxpos.testing

import java.net.ServerSocket

/**
 * Points the app's addresses at this machine: the one setting PosNetworkConfig reads
 * (system property com.selvero.xyxpos.env) names the backend stand-in's port on 127.0.0.1 and a local MQTT
 * broker, and installs the test key store the app's token storage needs. Call [configure] before the application
 * starts (a @BeforeClass, or before the runner starts).
 */
object StandIns {
    private const val ENV_PROPERTY = "com.selvero.xyxpos.env"
    private const val PORT_PROPERTY = "pos.standin.backend.port"
    private const val MQTT_PORT_PROPERTY = "pos.standin.mqtt.port"

    /** The backend stand-in's port, the same for every sandbox of this JVM. */
    val backendPort: Int
        get() = configure()

    /** The port of the local MQTT broker the setting names (a test that needs one starts it there). */
    val mqttPort: Int
        get() = configure().let { System.getProperty(MQTT_PORT_PROPERTY).toInt() }

    fun configure(): Int {
        TestAndroidKeyStore.install()
        System.getProperty(PORT_PROPERTY)?.let { return it.toInt() }
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty(PORT_PROPERTY, port.toString())
        val mqttPort = ServerSocket(0).use { it.localPort }
        System.setProperty(MQTT_PORT_PROPERTY, mqttPort.toString())
        System.setProperty(
            ENV_PROPERTY,
            """{"baseUrl":"http://127.0.0.1:$port/","imgUrl":"http://127.0.0.1:$port","mqttUrl":"tcp://127.0.0.1:$mqttPort",""" +
                """"mqttUsername":"pos","mqttPassword":"pos"}"""
        )
        return port
    }
}
