/*
 * Serializes sends to the same target sn under one overall time budget. Each target gets a fair
 * ReentrantLock, and callers wait for it in slices of at most 50ms. validateWaiting runs before
 * each slice and once more after locking, so an exception it throws stops the wait. The block
 * receives the milliseconds left once the lock is held. The method returns false when the budget
 * runs out, otherwise the block's result, and releases an acquired lock in finally.
 */
package com.selvero.xyxpos.sync.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

internal class SyncTargetSendGate {
    private val locksByTarget = ConcurrentHashMap<String, ReentrantLock>()

    fun runWithinBudget(
        targetSn: String,
        timeoutMillis: Long,
        validateWaiting: () -> Unit,
        block: (Long) -> Boolean
    ): Boolean {
        require(targetSn.isNotBlank() && timeoutMillis > 0L)

        val deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        val lock = locksByTarget.getOrPut(targetSn) {
            ReentrantLock(true)
        }

        while (true) {
            validateWaiting()
            val remainingNanos = deadlineNanos - System.nanoTime()
            if (remainingNanos <= 0L) {
                return false
            }
            if (lock.tryLock(
                    Math.min(remainingNanos, WAIT_VALIDATION_SLICE_NANOS),
                    TimeUnit.NANOSECONDS
                )
            ) {
                break
            }
        }

        try {
            validateWaiting()
            val remainingMillis = TimeUnit.NANOSECONDS.toMillis(
                deadlineNanos - System.nanoTime()
            )
            // remainingMillis truncates, so less than 1ms left counts as expired and the block is
            // not called.
            return remainingMillis > 0L && block(remainingMillis)
        } finally {
            lock.unlock()
        }
    }

    private companion object {
        val WAIT_VALIDATION_SLICE_NANOS = TimeUnit.MILLISECONDS.toNanos(50L)
    }
}
