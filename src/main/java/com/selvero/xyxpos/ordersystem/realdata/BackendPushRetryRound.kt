/*
 * Counts acquire calls per key, allowing at most limit (three by default) until restart clears
 * every count; all methods share one lock.
 */
package com.selvero.xyxpos.ordersystem.realdata

internal class BackendPushRetryRound(private val limit: Int = 3) {
    private val attempts = LinkedHashMap<BackendPushRetryKey, Int>()

    @Synchronized
    fun restart() {
        attempts.clear()
    }

    @Synchronized
    fun hasRemaining(key: BackendPushRetryKey): Boolean = (attempts[key] ?: 0) < limit

    @Synchronized
    fun acquire(key: BackendPushRetryKey): Boolean {
        if (!hasRemaining(key)) return false
        attempts[key] = (attempts[key] ?: 0) + 1
        return true
    }
}
