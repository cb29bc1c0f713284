package com.selvero.xyxpos.core.network

/**
 * Attached to a request as its tag. [transmissionStarted] turns true once the request is handed to
 * an open connection; before that the backend cannot have seen it.
 */
class CoreRequestTransmission {
    @Volatile
    var transmissionStarted: Boolean = false
        private set

    internal fun markStarted() {
        transmissionStarted = true
    }
}
