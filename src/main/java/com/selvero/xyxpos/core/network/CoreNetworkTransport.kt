package com.selvero.xyxpos.core.network

/**
 * Transport of the current network.
 */
enum class CoreNetworkTransport {
    NONE,
    WIFI,
    ETHERNET,
    CELLULAR,
    OTHER,
}
