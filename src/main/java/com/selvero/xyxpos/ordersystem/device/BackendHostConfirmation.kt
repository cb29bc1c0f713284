package com.selvero.xyxpos.ordersystem.device

/**
 * Authority generation for per-host device confirmation.
 * A changed key or a reported conflict starts a new, unconfirmed revision.
 */
internal class BackendHostConfirmation {
    private var key: BackendHostConfirmationKey? = null
    private var revision = 0L
    private var confirmed = false

    @Synchronized
    fun observe(next: BackendHostConfirmationKey?, conflict: Boolean = false): Long {
        // A conflict bumps the revision even for the same key, so every attempt handed out earlier
        // stops counting.
        if (key != next || conflict) {
            key = next
            revision += 1
            confirmed = false
        }
        return revision
    }

    @Synchronized
    fun isConfirmed(attempt: Long) = attempt == revision && confirmed

    /**
     * A stale attempt cannot confirm, and neither can attempt 0 before any key was observed.
     */
    @Synchronized
    fun complete(attempt: Long) { if (attempt == revision && key != null) confirmed = true }
}
