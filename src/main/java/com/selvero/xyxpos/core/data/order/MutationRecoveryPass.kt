/*
 * Runs a recovery step, rethrowing cancellation, reporting other exceptions and then returning
 * true.
 */
package com.selvero.xyxpos.core.data.order

import java.util.concurrent.CancellationException

fun runMutationRecoveryPass(
    onFailure: (Exception) -> Unit,
    recover: () -> Boolean
): Boolean = try {
    recover()
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    onFailure(error)
    true
}
