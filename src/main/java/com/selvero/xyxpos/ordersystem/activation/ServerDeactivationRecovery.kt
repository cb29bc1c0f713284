/*
 * Caches the last cleanup result so repeated deactivation handling for one generation reuses a
 * completed cleanup; an active response clears the cache.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.ordersystem.device.DeviceDeactivationCleanupResult

internal class ServerDeactivationRecovery {
    private var completed: DeviceDeactivationCleanupResult? = null

    var requiresFreshActivation = false
        private set

    fun onActiveResponse() {
        completed = null
    }

    suspend fun cleanIfNeeded(
        generation: Long,
        cleanup: suspend () -> DeviceDeactivationCleanupResult,
    ): DeviceDeactivationCleanupResult {
        // Set on every call, even when the cached result is returned, and never reset in this
        // class.
        requiresFreshActivation = true
        completed?.let { result ->
            if (result.completed && result.generation == generation) return result
        }
        return cleanup().also { result -> completed = result }
    }
}
