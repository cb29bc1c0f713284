package com.selvero.xyxpos.core.network

/**
 * Query parameters added to every request: the send time, so no cache between device and backend
 * answers a request with an older reply.
 */
object CoreNetworkDefaultParams {
    private const val PARAM_TIMESTAMP = "timestamp"

    fun provider(): () -> Map<String, String> = {
        mapOf(PARAM_TIMESTAMP to System.currentTimeMillis().toString())
    }
}
