/*
 * Hands operational cache warming to the warmup coordinator as a suspending call.
 */
package com.selvero.xyxpos.core.cache

internal suspend fun operationalCacheWarmup() {
    CoreCacheWarmupCoordinator.warmOperationalCaches()
}
