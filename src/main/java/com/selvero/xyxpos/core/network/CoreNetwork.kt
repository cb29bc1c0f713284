package com.selvero.xyxpos.core.network

import android.content.Context
import android.os.SystemClock
import com.selvero.xyxpos.core.log.CoreLogger
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Authenticator
import okhttp3.Cache
import okhttp3.Call
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * The backend client: one OkHttp client configured by [init], and Retrofit services made from it.
 *
 * Every request carries the default headers and parameters and, when enabled, the device token as
 * a bearer credential. It passes the backend authority check and the business interceptors, and is
 * bounded by the request budget of its caller. A 401 answer to a token request renews the token
 * once and repeats the request. Rx service results fail with [CoreNetworkException]s.
 */
object CoreNetwork {
    private const val TAG = "CoreNetwork"
    private const val HEADER_AUTHORIZATION = "Authorization"
    private const val HEADER_SKIP_COMMON_PARAMS = "X-Core-Skip-Common-Params"
    private const val BEARER_PREFIX = "Bearer "
    private const val CONNECT_TIMEOUT_MILLIS = 15_000L
    private const val READ_TIMEOUT_MILLIS = 30_000L
    private const val WRITE_TIMEOUT_MILLIS = 30_000L
    private const val CACHE_BYTES = 10L * 1024L * 1024L
    private const val HTTP_UNAUTHORIZED = 401

    private class Runtime(val config: CoreNetworkConfig, val client: OkHttpClient)

    @Volatile
    private var runtime: Runtime? = null
    private val services = ConcurrentHashMap<Pair<String, Class<*>>, Any>()
    private val renewalLock = Any()

    fun init(context: Context, config: CoreNetworkConfig) {
        val appContext = context.applicationContext
        runtime = Runtime(config, buildClient(appContext, config))
        services.clear()
    }

    fun currentBaseUrl(): String = requireRuntime().config.baseUrl

    fun <T> createService(service: Class<T>, baseUrl: String = currentBaseUrl()): T {
        val current = requireRuntime()
        @Suppress("UNCHECKED_CAST")
        return services.getOrPut(baseUrl to service) { retrofit(current.client, baseUrl).create(service) } as T
    }

    /**
     * Renews [accessToken] through the configured refresher. When another renewal already replaced
     * it, the current token is returned without a new request. Null when cancelled or refused.
     */
    fun renewAccessToken(accessToken: String, isCancelled: () -> Boolean): String? {
        val refresher = requireRuntime().config.accessTokenRefresher ?: return null
        if (isCancelled()) return null
        return synchronized(renewalLock) {
            if (isCancelled()) return null
            val current = CoreAccessTokenStore.accessTokenState.value
            if (!current.isNullOrBlank() && current != accessToken) return current
            refresher()?.takeIf { it.isNotBlank() && !isCancelled() }
        }
    }

    /**
     * A device service that always sends [accessToken], the device's own token, instead of the
     * current token; [validate] runs before each request and aborts it by throwing.
     */
    fun createDeviceIdentityService(accessToken: String, validate: () -> Unit): BaseApiService {
        val current = requireRuntime()
        val client = current.client.newBuilder()
            .addInterceptor { chain ->
                validate()
                chain.proceed(
                    chain.request().newBuilder()
                        .header(HEADER_AUTHORIZATION, BEARER_PREFIX + accessToken)
                        .build(),
                )
            }
            .authenticator(Authenticator.NONE)
            .build()
        return retrofit(client, current.config.baseUrl).create(BaseApiService::class.java)
    }

    /** The absolute address of a public resource named relative to the resource host. */
    fun resolvePublicResourceUrl(url: String): String =
        requireNotNull(PosNetworkConfig.resolveImageUrl(url)) { "public resource url is blank" }

    private fun requireRuntime(): Runtime = checkNotNull(runtime) { "CoreNetwork is not initialised" }

    private fun retrofit(client: OkHttpClient, baseUrl: String): Retrofit {
        val base = (if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/").toHttpUrl()
        return Retrofit.Builder()
            .baseUrl(base)
            .callFactory(
                object : Call.Factory {
                    override fun newCall(request: Request): Call =
                        client.newCall(request.newBuilder().tag(ServiceBase::class.java, ServiceBase(base)).build())
                },
            )
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(CoreFastJsonConverterFactory)
            .addCallAdapterFactory(CoreRxErrorMappingCallAdapterFactory(RxJava2CallAdapterFactory.create()))
            .build()
    }

    /** The base URL a service request was made under. */
    private class ServiceBase(val url: HttpUrl)

    /**
     * Service paths are absolute ("/business/..."), which drops the path of the base URL; on the
     * wire they go under it, as the app update manifest does. Interceptors see the service path.
     */
    private fun underBasePath(request: Request): Request {
        val base = request.tag(ServiceBase::class.java)?.url ?: return request
        val prefix = base.encodedPath.trimEnd('/')
        val url = request.url
        if (prefix.isEmpty() || url.host != base.host || url.port != base.port || url.encodedPath.startsWith("$prefix/")) {
            return request
        }
        return request.newBuilder().url(url.newBuilder().encodedPath(prefix + url.encodedPath).build()).build()
    }

    private fun buildClient(context: Context, config: CoreNetworkConfig): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            .writeTimeout(WRITE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(config.enableRetry)
            .addInterceptor { chain -> chain.proceed(decorate(chain.request(), config)) }
            .addInterceptor { chain ->
                CoreBackendAuthority.requireAllowed(chain.request())
                chain.proceed(chain.request())
            }
        config.businessInterceptors.forEach { builder.addInterceptor(it) }
        builder
            .addInterceptor(::applyRequestBudget)
            .addInterceptor { chain -> trackAvailability(chain, config.enableLogging) }
            .addNetworkInterceptor { chain ->
                chain.request().tag(CoreRequestTransmission::class.java)?.markStarted()
                chain.proceed(underBasePath(chain.request()))
            }
        if (config.accessTokenEnabled) {
            builder.authenticator { _, response -> renewAfterUnauthorized(response) }
        }
        if (config.enableCache) {
            builder.cache(Cache(File(context.cacheDir, "core_http_cache"), CACHE_BYTES))
        }
        if (config.enableCookie) {
            builder.cookieJar(MemoryCookieJar())
        }
        return builder.build()
    }

    /**
     * Adds default parameters, default headers and the bearer token. A request marked with
     * [HEADER_SKIP_COMMON_PARAMS] gets the token only, and the marker is not sent on.
     */
    private fun decorate(request: Request, config: CoreNetworkConfig): Request {
        val common = !request.header(HEADER_SKIP_COMMON_PARAMS).equals("true", ignoreCase = true)
        val url = request.url.newBuilder().apply {
            if (common) config.defaultParamsProvider?.invoke()?.forEach { (name, value) ->
                if (request.url.queryParameter(name) == null) addQueryParameter(name, value)
            }
        }.build()
        val builder = request.newBuilder().url(url).removeHeader(HEADER_SKIP_COMMON_PARAMS)
        if (common) config.defaultHeaders.forEach { (name, value) -> if (request.header(name) == null) builder.header(name, value) }
        if (common) config.defaultHeadersProvider?.invoke()?.forEach { (name, value) ->
            if (request.header(name) == null) builder.header(name, value)
        }
        if (config.accessTokenEnabled && request.header(HEADER_AUTHORIZATION) == null && !isActivation(request.url)) {
            config.accessTokenProvider?.invoke()?.takeIf { it.isNotBlank() }?.let { token ->
                builder.header(HEADER_AUTHORIZATION, BEARER_PREFIX + token)
            }
        }
        return builder.build()
    }

    /** Shrinks the timeouts to the caller's budget; an exhausted budget fails as a timeout. */
    private fun applyRequestBudget(chain: Interceptor.Chain): Response {
        val remaining = CoreRequestBudget.remainingMillisOnThread() ?: return chain.proceed(chain.request())
        if (remaining <= 0L) throw SocketTimeoutException("REQUEST_BUDGET_EXHAUSTED url=${chain.request().url.encodedPath}")
        val millis = remaining.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        return chain
            .withConnectTimeout(minOf(millis, chain.connectTimeoutMillis()), TimeUnit.MILLISECONDS)
            .withReadTimeout(minOf(millis, chain.readTimeoutMillis()), TimeUnit.MILLISECONDS)
            .withWriteTimeout(minOf(millis, chain.writeTimeoutMillis()), TimeUnit.MILLISECONDS)
            .proceed(chain.request())
    }

    /** Any answer proves the backend reachable; a failure to reach it proves the opposite. */
    private fun trackAvailability(chain: Interceptor.Chain, logging: Boolean): Response {
        val request = chain.request()
        val startedAt = SystemClock.elapsedRealtime()
        val response = try {
            chain.proceed(request)
        } catch (error: IOException) {
            val mapped = mapNetworkError(error)
            if (mapped is CoreNetworkException &&
                (mapped.errorType == CoreNetworkErrorType.CONNECT || mapped.errorType == CoreNetworkErrorType.TIMEOUT)
            ) {
                CoreApiAvailabilityMonitor.report(CoreApiAvailability.UNAVAILABLE)
            }
            if (logging) {
                CoreLogger.network(TAG, "${request.method} ${request.url.encodedPath} failed cost=${SystemClock.elapsedRealtime() - startedAt}ms", error)
            }
            throw error
        }
        CoreApiAvailabilityMonitor.report(CoreApiAvailability.AVAILABLE)
        if (logging) {
            CoreLogger.network(
                TAG,
                "${request.method} ${request.url.encodedPath} status=${response.code} cost=${SystemClock.elapsedRealtime() - startedAt}ms",
                force = true,
            )
        }
        return response
    }

    /**
     * Renews the token after a 401 to a request that carried one, then repeats the request once.
     * The activation check is never repeated: its 401 is the inactive answer.
     */
    private fun renewAfterUnauthorized(response: Response): Request? {
        val request = response.request
        if (response.code != HTTP_UNAUTHORIZED || response.priorResponse != null || isActivation(request.url)) return null
        val sentToken = request.header(HEADER_AUTHORIZATION)?.removePrefix(BEARER_PREFIX) ?: return null
        val renewed = renewAccessToken(sentToken) { false } ?: return null
        if (renewed == sentToken) return null
        return request.newBuilder().header(HEADER_AUTHORIZATION, BEARER_PREFIX + renewed).build()
    }

    private fun isActivation(url: HttpUrl): Boolean = url.encodedPath == DEVICE_ACTIVATION_PATH

    /** Keeps cookies for the life of the process only. */
    private class MemoryCookieJar : CookieJar {
        private val cookies = ConcurrentHashMap<String, List<Cookie>>()

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            this.cookies.merge(url.host, cookies) { stored, received ->
                stored.filterNot { old -> received.any { it.name == old.name && it.domain == old.domain && it.path == old.path } } + received
            }
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> =
            cookies[url.host].orEmpty().filter { it.expiresAt > System.currentTimeMillis() }
    }
}
