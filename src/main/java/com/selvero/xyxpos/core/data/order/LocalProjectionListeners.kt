/*
 * Calls publish on each listener in list order, catching failures so later listeners still run;
 * each failure goes to onFailure and makes the result false.
 */
package com.selvero.xyxpos.core.data.order

internal fun <T> dispatchLocalProjectionListeners(
    listeners: List<T>,
    publish: (T) -> Unit,
    onFailure: (T, Throwable) -> Unit
): Boolean {
    var allSucceeded = true
    listeners.forEach { listener ->
        runCatching { publish(listener) }
            .onFailure { throwable ->
                allSucceeded = false
                onFailure(listener, throwable)
            }
    }
    return allSucceeded
}
