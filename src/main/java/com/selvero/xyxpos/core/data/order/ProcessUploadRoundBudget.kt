/*
 * Counts upload attempts per process id up to limit. acquire uses one attempt, stop uses them all,
 * and complete or reset forgets them.
 */
package com.selvero.xyxpos.core.data.order

/** Limits upload attempts per process within one round. */
internal class ProcessUploadRoundBudget(
    private val limit: Int = 3
) {
    private val attempts = linkedMapOf<Long, Int>()

    /**
     * With the default limit of 3, it returns true three times, then false.
     */
    fun acquire(processId: Long): Boolean {
        val used = attempts[processId] ?: 0
        if (used >= limit) return false
        attempts[processId] = used + 1
        return true
    }

    fun stop(processId: Long) {
        attempts[processId] = limit
    }

    fun complete(processId: Long) {
        attempts.remove(processId)
    }

    fun exhausted(processId: Long): Boolean = used(processId) >= limit

    fun used(processId: Long): Int = attempts[processId] ?: 0

    fun reset() {
        attempts.clear()
    }
}
