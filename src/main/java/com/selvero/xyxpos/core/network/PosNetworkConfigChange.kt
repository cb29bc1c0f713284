package com.selvero.xyxpos.core.network

/**
 * A change of the network configuration, published by PosNetworkConfig.configChanges.
 */
sealed interface PosNetworkConfigChange {
    /** The HTTP base address changed. */
    data object BaseUrl : PosNetworkConfigChange

    /** The real-data MQTT address or credentials changed. */
    data object RealDataMqttWebSocket : PosNetworkConfigChange
}
