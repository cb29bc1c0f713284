/*
 * Runs a LAN enqueue and a backend report at the same time on the IO dispatcher and merges them
 * into one inventory outcome. A backend outcome other than CONFIRMED is returned unchanged. A
 * confirmed one needs a LAN receipt, which is passed to finish before CONFIRMED is returned.
 * Without a receipt the result is RETRY, or FAILED for a LAN failure that is neither a
 * cancellation nor retryable.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.order.canRetryBackendProjectionFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.supervisorScope

internal suspend fun <Receipt> publishInventoryTarget(
    enqueueLan: suspend () -> Receipt?,
    reportBackend: () -> InventoryReportOutcome,
    finish: (Receipt) -> Unit,
    onLanFailure: (Exception) -> Unit
): InventoryReportOutcome = supervisorScope {
    // Exceptions become an attempt with a null receipt and go to onLanFailure, so a LAN failure
    // never cancels the backend report.
    val lanResult = async(Dispatchers.IO) {
        try {
            InventoryLanAttempt(enqueueLan(), null)
        } catch (exception: CancellationException) {
            // Rethrows if this coroutine itself was cancelled, so only a cancellation from
            // elsewhere counts as a LAN failure.
            currentCoroutineContext().ensureActive()
            onLanFailure(exception)
            InventoryLanAttempt<Receipt>(null, exception)
        } catch (exception: Exception) {
            onLanFailure(exception)
            InventoryLanAttempt<Receipt>(null, exception)
        }
    }
    val backendResult = async(Dispatchers.IO) {
        reportBackend()
    }

    val backendOutcome = backendResult.await()
    val lanAttempt = try {
        lanResult.await()
    } catch (exception: CancellationException) {
        currentCoroutineContext().ensureActive()
        onLanFailure(exception)
        InventoryLanAttempt<Receipt>(null, exception)
    }

    // Both results are awaited before this check, so any LAN failure has already been reported
    // even when the backend outcome is returned here.
    if (backendOutcome != InventoryReportOutcome.CONFIRMED) {
        return@supervisorScope backendOutcome
    }
    val receipt = lanAttempt.receipt
    if (receipt == null) {
        // Only non-cancellation failures that cannot be retried are reported as failed
        if (lanAttempt.failure != null && lanAttempt.failure !is CancellationException) {
            val failure = requireNotNull(lanAttempt.failure)
            if (!canRetryBackendProjectionFailure(failure)) {
                return@supervisorScope InventoryReportOutcome.FAILED
            }
        }
        return@supervisorScope InventoryReportOutcome.RETRY
    }
    finish(receipt)
    return@supervisorScope InventoryReportOutcome.CONFIRMED
}
