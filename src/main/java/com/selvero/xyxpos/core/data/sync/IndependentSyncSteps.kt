/*
 * Runs each step in order, reporting and collecting any non-cancellation failure so later steps
 * still run, then passes the collected failures to SyncFailureIsolation.requireComplete.
 */
package com.selvero.xyxpos.core.data.sync

import java.util.concurrent.CancellationException

fun runIndependentSyncSteps(
    steps: List<Pair<String, () -> Unit>>,
    failed: (String, Exception) -> Unit
) {
    val failures = mutableListOf<Exception>()
    steps.forEach { (name, step) ->
        try {
            step()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failures.add(error)
            failed(name, error)
        }
    }
    SyncFailureIsolation.requireComplete(failures)
}
