/*
 * Turns failed Retrofit calls that return RxJava types into CoreNetworkException errors.
 * mapNetworkError sorts a failure into an error type. The factory wraps the adapter that a
 * delegate factory makes for Observable, Single, Maybe, Completable or Flowable, and passes each
 * error through mapNetworkError. An error that is already a CoreNetworkException comes back as it
 * is, so it is never wrapped twice. SocketTimeoutException is an InterruptedIOException, so it is
 * matched first. After that, only an InterruptedIOException whose message is exactly "timeout"
 * becomes TIMEOUT; any other one passes through unchanged.
 */
package com.selvero.xyxpos.core.network

import com.alibaba.fastjson.JSONException
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Function
import java.io.InterruptedIOException
import java.lang.reflect.Type
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Retrofit

/**
 * Maps a failed request to [CoreNetworkException]: a non-2xx answer to HTTP (with status and body),
 * an unreachable host to CONNECT, a timeout to TIMEOUT and an unreadable answer to PARSE. Other
 * failures pass unchanged.
 */
internal fun mapNetworkError(error: Throwable): Throwable = when (error) {
    is CoreNetworkException -> error
    is HttpException -> CoreNetworkException(
        type = CoreNetworkErrorType.HTTP,
        message = "HTTP ${error.code()} ${error.response()?.raw()?.request?.url?.encodedPath.orEmpty()}",
        code = error.code(),
        serverResponseText = runCatching { error.response()?.errorBody()?.use { it.string() } }.getOrNull(),
        cause = error,
    )
    is SocketTimeoutException -> CoreNetworkException(CoreNetworkErrorType.TIMEOUT, message = error.message, cause = error)
    is InterruptedIOException ->
        if (error.message == "timeout") CoreNetworkException(CoreNetworkErrorType.TIMEOUT, message = error.message, cause = error) else error
    is ConnectException,
    is UnknownHostException,
    is NoRouteToHostException,
    -> CoreNetworkException(CoreNetworkErrorType.CONNECT, message = error.message, cause = error)
    is JSONException -> CoreNetworkException(CoreNetworkErrorType.PARSE, message = error.message, cause = error)
    else -> error
}

/**
 * Wraps the RxJava call adapters so every Rx service result fails with mapped errors.
 */
internal class CoreRxErrorMappingCallAdapterFactory(
    private val delegate: CallAdapter.Factory,
) : CallAdapter.Factory() {
    /**
     * Returning null tells Retrofit this factory does not handle the type, so it asks the next
     * factory.
     */
    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // The raw type of a type such as Single<User> is Single, so any element type is accepted.
        val rawType = getRawType(returnType)
        // Only these five Rx types get wrapped; any other return type is left to other factories.
        if (rawType != Observable::class.java && rawType != Single::class.java && rawType != Maybe::class.java &&
            rawType != Completable::class.java && rawType != Flowable::class.java
        ) {
            return null
        }
        // If the delegate has no adapter, or its adapter cannot be cast, this gives null and
        // Retrofit moves on.
        @Suppress("UNCHECKED_CAST")
        val adapter = delegate.get(returnType, annotations, retrofit) as? CallAdapter<Any, Any> ?: return null
        // The wrapper keeps the delegate's responseType, so the body is converted exactly as it
        // would be without the wrapper.
        return object : CallAdapter<Any, Any> {
            /**
             * Only the error path changes; values and completion pass through untouched.
             */
            override fun responseType(): Type = adapter.responseType()

            /**
             * The type is checked at runtime on the adapted object. Completable needs no cast
             * because it has no type parameter. An unknown shape is returned without error
             * mapping.
             */
            @Suppress("UNCHECKED_CAST")
            override fun adapt(call: Call<Any>): Any = when (val adapted = adapter.adapt(call)) {
                is Observable<*> -> (adapted as Observable<Any>)
                    .onErrorResumeNext(Function { error: Throwable -> Observable.error<Any>(mapNetworkError(error)) })
                is Single<*> -> (adapted as Single<Any>)
                    .onErrorResumeNext(Function { error: Throwable -> Single.error<Any>(mapNetworkError(error)) })
                is Maybe<*> -> (adapted as Maybe<Any>)
                    .onErrorResumeNext(Function { error: Throwable -> Maybe.error<Any>(mapNetworkError(error)) })
                is Completable -> adapted
                    .onErrorResumeNext(Function { error: Throwable -> Completable.error(mapNetworkError(error)) })
                is Flowable<*> -> (adapted as Flowable<Any>)
                    .onErrorResumeNext(Function { error: Throwable -> Flowable.error<Any>(mapNetworkError(error)) })
                else -> adapted
            }
        }
    }
}
