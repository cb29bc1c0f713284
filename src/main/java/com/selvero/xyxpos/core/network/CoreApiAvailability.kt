package com.selvero.xyxpos.core.network

/**
 * Whether the backend answered the last request that reached for it.
 */
enum class CoreApiAvailability {
    UNKNOWN,
    AVAILABLE,
    UNAVAILABLE,
}
