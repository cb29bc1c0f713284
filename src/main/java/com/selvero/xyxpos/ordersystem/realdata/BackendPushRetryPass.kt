/*
 * Walks the entries once, dispatching each due, current entry that claim returns; a failing entry
 * goes to failed while later entries still run.
 */
package com.selvero.xyxpos.ordersystem.realdata

import java.util.concurrent.CancellationException

internal fun retryBackendPushEntries(
    entries: List<BackendPushRetryEntry>,
    nowMillis: Long,
    isCurrent: (BackendPushRetryEntry) -> Boolean,
    claim: (BackendPushRetryEntry) -> BackendPushRetryEntry?,
    dispatch: (BackendPushRetryEntry) -> Unit,
    failed: (BackendPushRetryEntry, Exception) -> Unit
) {
    entries.mapNotNull { entry ->
        try {
            if (entry.nextRetryAtMillis <= nowMillis && isCurrent(entry)) {
                // isCurrent is checked again on the claimed entry, so a null claim or a
                // no-longer-current entry skips dispatch.
                claim(entry)?.takeIf(isCurrent)?.let { dispatch(it) }
            }
            Unit
        } catch (error: CancellationException) {
            // Cancellation must propagate instead of being reported as a failed entry.
            throw error
        } catch (error: Exception) {
            failed(entry, error)
            null
        }
    }
}
