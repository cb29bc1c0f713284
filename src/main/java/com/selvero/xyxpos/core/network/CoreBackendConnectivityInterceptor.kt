package com.selvero.xyxpos.core.network

import java.net.ConnectException

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Fails HTTP calls early when the current connectivity state does not allow
 * an attempt to reach the backend host.
 */
internal class CoreBackendConnectivityInterceptor(
    private val connectivity: () -> CoreConnectivityState = {
        CoreConnectivityMonitor.state.value
    },
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val state = connectivity()
        if (!CoreOnlineCapability.canAttemptBackend(state, request.url.host)) {
            // This is a ConnectException, so it is an IOException. It takes the same handling
            // paths as a real failed connect, and the message records method, URL and state.
            throw ConnectException(
                "BACKEND_NETWORK_UNAVAILABLE " +
                    "method=${request.method} url=${request.url} connectivity=$state",
            )
        }
        return chain.proceed(request)
    }
}
