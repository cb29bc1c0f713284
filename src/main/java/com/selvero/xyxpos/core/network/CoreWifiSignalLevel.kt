package com.selvero.xyxpos.core.network

/**
 * Wi-Fi signal strength in five steps; UNKNOWN when the strength cannot be read.
 */
enum class CoreWifiSignalLevel {
    DISCONNECTED,
    VERY_WEAK,
    WEAK,
    GOOD,
    STRONG,
    UNKNOWN,
}
