package com.selvero.xyxpos.pos.order

import java.util.concurrent.CancellationException

/**
 * onFailure runs only for non-cancellation failures, after the failed Result is built; the Result
 * is still returned.
 */
internal suspend fun <T> captureOrderActionFailure(
    action: suspend () -> T,
    onFailure: (Throwable) -> Unit
): Result<T> {
    return try {
        Result.success(action())
    } catch (throwable: Throwable) {
        // Cancellation must propagate instead of being reported as a failure
        if (throwable is CancellationException) throw throwable
        Result.failure(throwable)
    }.onFailure { throwable -> onFailure(throwable) }
}
