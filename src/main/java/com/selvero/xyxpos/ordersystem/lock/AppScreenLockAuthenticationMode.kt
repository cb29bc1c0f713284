package com.selvero.xyxpos.ordersystem.lock

internal enum class AppScreenLockAuthenticationMode {
    LOADING,
    SHORT_PASSWORD,
    TAP_TO_UNLOCK,
    UNAVAILABLE
}
