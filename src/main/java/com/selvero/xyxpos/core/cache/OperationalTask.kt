/*
 * Runs the operational cache warmup on the business warmup dispatcher, but only after the
 * pre-login task completes.
 */
package com.selvero.xyxpos.core.cache

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.ranges.coerceAtLeast

private suspend fun CoreCacheWarmupCoordinator.operationalTask(
    preLoginTask: Deferred<Unit>,
    operationalDelayMillis: Long
) {

    preLoginTask.await()
    // A negative delay is clamped to zero.
    delay(operationalDelayMillis.coerceAtLeast(0L))
    withContext(businessWarmupDispatcher) {
        operationalCacheWarmup()
    }
}
