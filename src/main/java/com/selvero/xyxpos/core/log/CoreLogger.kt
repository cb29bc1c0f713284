package com.selvero.xyxpos.core.log

import android.content.Context
import android.util.Log

/**
 * App-wide log entry. Lines go to logcat; errors, and network lines marked as crashes, are also
 * appended to the module's error log file through [CoreErrorLogStore].
 */
object CoreLogger {
    private const val PERF_TAG_PREFIX = "Perf/"
    private const val NETWORK_TAG_PREFIX = "Net/"

    /** Debug lines are written only after init with debugEnabled = true. */
    @Volatile
    private var debugEnabled = false

    fun init(context: Context, debugEnabled: Boolean) {
        this.debugEnabled = debugEnabled
        CoreErrorLogStore.attachContext(context)
    }

    fun d(tag: String, message: String) {
        if (debugEnabled) Log.d(tag, message)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        Log.w(tag, message, throwable)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
        CoreErrorLogStore.append("E", tag, message, throwable)
    }

    /** Timing and flow lines; they carry no error semantics. */
    fun perf(tag: String, message: String) {
        Log.i(PERF_TAG_PREFIX + tag, message)
    }

    /**
     * Network and device-channel lines. A crash line is an error and is also kept in the error log;
     * a line with a failure is a warning unless marked healthy. Other lines are debug lines, written
     * only with debug logging on, unless they are healthy or forced.
     */
    fun network(
        tag: String,
        message: String,
        throwable: Throwable? = null,
        crash: Boolean = false,
        healthy: Boolean = false,
        force: Boolean = false,
    ) {
        val networkTag = NETWORK_TAG_PREFIX + tag
        when {
            crash -> {
                Log.e(networkTag, message, throwable)
                CoreErrorLogStore.append("N", tag, message, throwable)
            }
            throwable != null && !healthy -> Log.w(networkTag, message, throwable)
            healthy || force -> Log.i(networkTag, message, throwable)
            debugEnabled -> Log.d(networkTag, message)
        }
    }

    /**
     * Logs and throws IllegalArgumentException when [condition] is false, like require.
     */
    inline fun require(tag: String, condition: Boolean, lazyMessage: () -> String) {
        if (!condition) {
            val message = lazyMessage()
            val error = IllegalArgumentException(message)
            e(tag, message, error)
            throw error
        }
    }
}
