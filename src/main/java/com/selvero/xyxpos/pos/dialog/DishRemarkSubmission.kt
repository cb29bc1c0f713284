/*
 * Runs a remark save that routes failures to a callback, and detects an HTTP 403 anywhere in an
 * error's cause chain.
 */
package com.selvero.xyxpos.pos.dialog

import com.selvero.xyxpos.core.network.CoreNetworkErrorType
import com.selvero.xyxpos.core.network.CoreNetworkException
import java.util.concurrent.CancellationException

suspend fun submitDishRemarkSafely(
    submit: suspend () -> Unit,
    onSaved: () -> Unit,
    onFailure: (Throwable) -> Unit
) {
    try {
        submit()
    } catch (error: Throwable) {
        // Cancellation is rethrown so the coroutine still stops; onSaved runs only after submit
        // returns normally.
        if (error is CancellationException) throw error
        onFailure(error)
        return
    }
    onSaved()
}

fun isDishRemarkPermissionDenied(error: Throwable): Boolean {
    // 记录已访问的异常，避免 cause 链成环时死循环。
    val visited = LinkedHashSet<Throwable>()
    var current: Throwable? = error
    while (current != null && visited.add(current)) {
        if (current is CoreNetworkException &&
            current.errorType == CoreNetworkErrorType.HTTP &&
            current.code == 403
        ) {
            return true
        }
        // Walks through the causes until null or a repeat, so a wrapped 403 still counts.
        current = current.cause
    }
    return false
}
