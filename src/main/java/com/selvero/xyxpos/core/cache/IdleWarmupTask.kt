/*
 * Waits for operational warmup to finish, then pauses, then warms idle caches on the coordinator's
 * business warmup dispatcher.
 */
package com.selvero.xyxpos.core.cache

import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private suspend fun idleWarmupTask(
    operationalTask: Deferred<Unit>,
    idleDelayMillis: Long
) {
    operationalTask.await()
    // A negative delay, such as -500, becomes 0, so idle warmup starts at once.
    delay(idleDelayMillis.coerceAtLeast(0L))
    withContext(CoreCacheWarmupCoordinator.businessWarmupDispatcher) {
        idleCacheWarmup()
    }
}
