package com.selvero.xyxpos.core.network

/**
 * Whether the system found that the current network reaches the internet.
 */
enum class CoreInternetValidation {
    UNKNOWN,
    VALIDATED,
    UNAVAILABLE,
}
