package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.sync.runIndependentRecoverySteps
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

suspend fun runPeerRecoverySchedule(
    immediate: List<Pair<String, suspend () -> Unit>>,
    domains: List<List<Pair<String, suspend () -> Unit>>>,
    failed: (String, Exception) -> Unit
) {
    // All immediate steps finish before any domain starts.
    runIndependentRecoverySteps(immediate, failed)
    // This returns only after every domain has finished.
    coroutineScope {
        // Domains run concurrently with each other; the steps of one domain
        // still run in order.
        domains.forEach { steps ->
            launch {
                runIndependentRecoverySteps(steps, failed)
            }
        }
    }
}
