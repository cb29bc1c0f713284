package com.selvero.xyxpos.core.cache

/**
 * Entry point for operational warmup; idleWarmupTask waits for this to finish.
 */
private suspend fun operationalCacheWarmup() {
    CoreCacheWarmupCoordinator.warmOperationalCaches()
}
