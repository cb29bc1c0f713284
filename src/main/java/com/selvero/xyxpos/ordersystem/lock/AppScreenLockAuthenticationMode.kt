/*
 * Names the lock screen's unlock modes, plus loading and unavailable states.
 */
package com.selvero.xyxpos.ordersystem.lock

enum class AppScreenLockAuthenticationMode {
    LOADING,
    SHORT_PASSWORD,
    TAP_TO_UNLOCK,
    UNAVAILABLE
}
