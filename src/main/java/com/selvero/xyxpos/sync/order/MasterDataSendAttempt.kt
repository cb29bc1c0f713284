/*
 * Reports any failure from a send attempt to `failed` and calls `release` unless the result was
 * `true`, which is then returned. A cancellation is rethrown with any callback error suppressed
 * onto it.
 */
package com.selvero.xyxpos.sync.order

import java.util.concurrent.CancellationException

internal fun finishMasterDataSendAttempt(
    attempt: Result<Boolean>,
    failed: (Throwable) -> Unit,
    release: () -> Unit
): Boolean {
    val failure = attempt.exceptionOrNull()
    val isBusy = attempt.getOrDefault(false)

    val outcome = runCatching {
        try {
            if (failure != null) failed(failure)
        } finally {
            if (!isBusy) release()
        }
    }

    // A cancellation is rethrown as is; callback errors are attached to it
    if (failure is CancellationException) {
        outcome.exceptionOrNull()?.takeIf { it !== failure }?.let { failure.addSuppressed(it) }
        throw failure
    }
    outcome.getOrThrow()

    return isBusy
}
