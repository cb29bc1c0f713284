package com.selvero.xyxpos.core.network

/**
 * An IPv4 address of this device on a local network, with the transport it belongs to.
 */
data class CoreLanAddress(
    val address: String,
    val transport: CoreNetworkTransport,
)

/**
 * Connectivity of the device. [connected] is null while unknown (before the first reading).
 */
data class CoreConnectivityState(
    val connected: Boolean? = null,
    val transport: CoreNetworkTransport = CoreNetworkTransport.NONE,
    val internetValidation: CoreInternetValidation = CoreInternetValidation.UNKNOWN,
    val wifiSignalLevel: CoreWifiSignalLevel? = null,
    val localIpv4Address: String = "",
    val lanAddresses: List<CoreLanAddress> = emptyList(),
    val changedAtMillis: Long = System.currentTimeMillis(),
) {
    /** A network is up. */
    val networkAvailable: Boolean
        get() = connected == true

    /** A network is up and has not been found to lack internet access. */
    val canAttemptInternet: Boolean
        get() = connected == true && internetValidation != CoreInternetValidation.UNAVAILABLE
}
