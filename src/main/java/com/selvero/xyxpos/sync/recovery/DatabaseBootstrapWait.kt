/*
 * Awaits a bootstrap reply in one-second slices, calling validateAuthority before each slice and
 * once after completion, so lost authority aborts the wait; the whole wait is capped at five
 * minutes.
 */
package com.selvero.xyxpos.sync.recovery

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

suspend fun <T> awaitDatabaseBootstrapResponse(
    response: Deferred<T>,
    validateAuthority: () -> Unit
): T =
    withTimeout(5 * 60_000L) {
        // Re-check authority every second while waiting for the response
        do {
            validateAuthority()
            // A null result means the second elapsed and the loop repeats; a deferred that failed
            // makes await throw out of the loop.
            val completed = withTimeoutOrNull(1_000L) {
                response.await()
                true
            }
        } while (completed != true)
        validateAuthority()
        response.await()
    }
