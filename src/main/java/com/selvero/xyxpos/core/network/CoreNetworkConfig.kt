package com.selvero.xyxpos.core.network

import okhttp3.Interceptor

/**
 * Configuration of [CoreNetwork].
 *
 * @property defaultHeaders headers sent with every request
 * @property defaultHeadersProvider headers read again for every request
 * @property defaultParamsProvider query parameters added to every request that lacks them
 * @property accessTokenProvider the token sent as a bearer credential when [accessTokenEnabled]
 * @property accessTokenRefresher fetches a new token after the backend refused the current one
 * @property businessInterceptors run before every backend request
 */
data class CoreNetworkConfig(
    val baseUrl: String,
    val enableLogging: Boolean = false,
    val enableCache: Boolean = false,
    val enableRetry: Boolean = true,
    val enableMock: Boolean = false,
    val enableCookie: Boolean = false,
    val defaultHeaders: Map<String, String> = emptyMap(),
    val defaultHeadersProvider: (() -> Map<String, String>)? = null,
    val defaultParamsProvider: (() -> Map<String, String>)? = null,
    val accessTokenEnabled: Boolean = false,
    val accessTokenProvider: (() -> String?)? = null,
    val accessTokenRefresher: (() -> String?)? = null,
    val businessInterceptors: List<Interceptor> = emptyList(),
)
