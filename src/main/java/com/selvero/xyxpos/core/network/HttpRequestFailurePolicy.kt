/*
 * Two cause-chain walks that classify request errors. isHttpRequestFailure stops at the first link
 * that is a cancellation, giving false, or a business, network, IO or timeout exception, giving
 * true. So the outermost recognised link decides the result. isHttpRequestTimeout returns true at
 * the first timeout-like link and otherwise walks the whole chain. Both walks use an identity set
 * to stop on cycles.
 */
package com.selvero.xyxpos.core.network

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

fun Throwable.isHttpRequestFailure(): Boolean {
    var current: Throwable? = this
    val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    while (current != null && visited.add(current)) {
        when (current) {
            is CancellationException -> return false
            is CoreApiBusinessException,
            is CoreNetworkException,
            is IOException,
            is TimeoutException,
            -> return true
            else -> current = current.cause
        }
    }
    return false
}

fun Throwable.isHttpRequestTimeout(): Boolean {
    var current: Throwable? = this
    val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    while (current != null && visited.add(current)) {
        // SocketTimeoutException is checked before its superclass InterruptedIOException, which
        // counts only when its message is timeout; a non-timeout network exception does not stop
        // the walk.
        when (current) {
            is CoreNetworkException ->
                if (current.errorType == CoreNetworkErrorType.TIMEOUT) return true
            is SocketTimeoutException,
            is TimeoutException,
            -> return true
            is InterruptedIOException ->
                if (current.message == "timeout") return true
        }
        current = current.cause
    }
    return false
}
