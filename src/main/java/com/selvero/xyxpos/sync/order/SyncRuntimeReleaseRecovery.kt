/*
 * Keeps resources whose release failed, keyed by identity together with their context string, and
 * retries them on each later release. releaseAndRetry adds the new resource and hands one step per
 * pending entry to runIndependentSyncSteps. An entry leaves the map only after release returns for
 * it. releaseAfterFailure always rethrows the original failure, attaching any different cleanup
 * error as suppressed.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.sync.runIndependentSyncSteps
import java.util.IdentityHashMap

internal class SyncRuntimeReleaseRecovery<T : Any>(
    private val release: (T) -> Unit,
    private val failed: (String, Exception) -> Unit,
) {
    private val pending = IdentityHashMap<T, String>()

    val hasPending: Boolean get() = synchronized(this) { pending.isNotEmpty() }

    // Releases the given resource together with every earlier release that failed.
    @Synchronized
    fun releaseAndRetry(resource: T?, releaseContext: String) {
        if (resource != null) {
            pending[resource] = releaseContext
        }
        // The entries are first copied into a list of steps, so removing entries while the steps
        // run does not disturb iteration.
        runIndependentSyncSteps(
            pending.entries.map { (pendingResource, context) ->
                context to {
                    release(pendingResource)
                    pending.remove(pendingResource)
                }
            },
            failed,
        )
    }

    fun releaseAfterFailure(resource: T, releaseContext: String, failure: Throwable): Nothing {
        try {
            releaseAndRetry(resource, releaseContext)
        } catch (cleanupFailure: Throwable) {
            if (cleanupFailure !== failure) {
                failure.addSuppressed(cleanupFailure)
            }
        }
        throw failure
    }
}
