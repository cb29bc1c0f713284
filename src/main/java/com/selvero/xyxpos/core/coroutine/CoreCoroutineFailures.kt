package com.selvero.xyxpos.core.coroutine

import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Shared reporting of coroutine failures that nothing else handles.
 */
object CoreCoroutineFailures {
    /** A handler that logs uncaught failures under [tag]; cancellations are not failures. */
    fun handler(tag: String): CoroutineExceptionHandler = CoroutineExceptionHandler { context, error ->
        if (error !is CancellationException) {
            CoreLogger.e(tag, "uncaught coroutine failure context=$context", error)
        }
    }
}
