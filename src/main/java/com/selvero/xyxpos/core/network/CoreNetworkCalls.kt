package com.selvero.xyxpos.core.network

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.corebase.R as CoreBaseR
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.ResponseBody

/**
 * Waits for the response off the calling thread and returns its text. Cancelling the coroutine
 * cancels the request; a request budget in the coroutine context bounds the wait.
 */
suspend fun Single<ResponseBody>.awaitNetworkText(): String {
    val remaining = CoreRequestBudget.remainingMillis()
    val bounded = if (remaining != null) timeout(remaining.coerceAtLeast(0L), TimeUnit.MILLISECONDS) else this
    return suspendCancellableCoroutine { continuation ->
        val subscription = bounded
            .subscribeOn(Schedulers.io())
            .map { body -> body.use { it.string() } }
            .subscribe(
                { text -> continuation.resume(text) },
                { error -> continuation.resumeWithException(error) },
            )
        continuation.invokeOnCancellation { subscription.dispose() }
    }
}

@JvmName("awaitNetworkTextOf")
suspend fun awaitNetworkText(single: Single<ResponseBody>): String = single.awaitNetworkText()

/**
 * Blocks the calling thread for the response. A checked failure that RxJava wrapped in a plain
 * RuntimeException is thrown as itself.
 */
fun <T : Any> Single<T>.blockingGetNetwork(): T =
    try {
        blockingGet()
    } catch (wrapper: RuntimeException) {
        val cause = wrapper.cause
        throw if (wrapper.javaClass == RuntimeException::class.java && cause != null) cause else wrapper
    }

@JvmName("blockingGetNetworkOf")
fun <T : Any> blockingGetNetwork(single: Single<T>): T = single.blockingGetNetwork()

/**
 * Text for the user about a failed request, or null when nothing more specific than a generic
 * failure can be said. The cause chain is searched from the top: text carried by the failure or
 * sent by the backend comes first, then a timeout, then a failed connection.
 */
fun requestFailureTextOrNull(error: Throwable?): CoreText? {
    var current = error
    val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    while (current != null && visited.add(current)) {
        when (current) {
            is CoreOperationException -> return current.messageText
            is CoreNetworkException -> {
                current.userMessage?.let { return it }
                when (current.errorType) {
                    CoreNetworkErrorType.TIMEOUT -> return CoreText.resource(CoreBaseR.string.core_base_request_timeout)
                    CoreNetworkErrorType.CONNECT -> return CoreText.resource(CoreBaseR.string.core_base_network_connection_failed)
                    CoreNetworkErrorType.BUSINESS -> current.message
                        ?.takeIf { it.isNotBlank() && it != CoreNetworkErrorType.BUSINESS.name }
                        ?.let { return CoreText.raw(it) }
                    CoreNetworkErrorType.HTTP -> current.serverResponseText
                        ?.let { text -> runCatching { JSON.parseObject(text)?.getString("msg") }.getOrNull() }
                        ?.takeIf { it.isNotBlank() }
                        ?.let { return CoreText.raw(it) }
                    CoreNetworkErrorType.PARSE -> Unit
                }
            }
            is CoreApiBusinessException -> current.msg?.takeIf { it.isNotBlank() }?.let { return CoreText.raw(it) }
            is SocketTimeoutException,
            is TimeoutException,
            -> return CoreText.resource(CoreBaseR.string.core_base_request_timeout)
            is InterruptedIOException ->
                if (current.message == "timeout") return CoreText.resource(CoreBaseR.string.core_base_request_timeout)
            is ConnectException,
            is UnknownHostException,
            is NoRouteToHostException,
            -> return CoreText.resource(CoreBaseR.string.core_base_network_connection_failed)
        }
        current = current.cause
    }
    return null
}

@JvmName("requestFailureTextOrNullOf")
fun Throwable?.requestFailureTextOrNull(): CoreText? = requestFailureTextOrNull(this)
