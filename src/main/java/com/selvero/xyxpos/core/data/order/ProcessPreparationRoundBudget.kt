/*
 * Remembers failures per key with a retry time, only for keys that have failed. A caller checks
 * canAttempt, then reports failed or succeeded; succeeded or reset clears the record.
 */
package com.selvero.xyxpos.core.data.order

/** Tracks failed preparation attempts per key and stops after three failures or a round-ending error. */
internal class ProcessPreparationRoundBudget<Key> {
    private data class Failure(
        val count: Int,
        val nextAttemptAt: Long,
        val stopped: Boolean
    )

    private val failures = linkedMapOf<Key, Failure>()

    fun canAttempt(key: Key, now: Long): Boolean {
        val current = failures[key] ?: return true
        return !current.stopped && now >= current.nextAttemptAt
    }

    /**
     * The count grows on each failure; the third failure, or one that ends the round, stops the
     * key until it succeeds or reset runs.
     */
    fun failed(key: Key, failure: Exception, now: Long) {
        val count = (failures[key]?.count ?: 0) + 1
        failures[key] = Failure(
            count = count,
            nextAttemptAt = OrderReportRetryPolicy.nextRetryAt(count, now),
            stopped = OrderProcessUploadQueuePolicy.shouldEndRound(failure) || count >= 3
        )
    }

    fun succeeded(key: Key) {
        failures.remove(key)
    }

    fun reset() {
        failures.clear()
    }
}
