/*
 * Lets at most one order operation be active at a time, held in a lock-free atomic slot. A caller
 * claims the slot with tryStart, then either releases it on failure or parks it until a list
 * refresh of a given version completes, after which finishSuccessfulRefresh clears it and returns
 * the target. Each update loops on compareAndSet, so a concurrent change makes the caller re-read
 * and retry instead of overwriting it.
 */
package com.selvero.xyxpos.pos.orderlist

import java.util.concurrent.atomic.AtomicReference

class StoreOrderOperationCoordinator {

    private val activeOperation = AtomicReference<ActiveOperation?>(null)

    fun tryStart(target: StoreOrderOperationTarget): Boolean {
        return activeOperation.compareAndSet(
            null,
            ActiveOperation(target = target)
        )
    }

    fun finishFailure(target: StoreOrderOperationTarget): Boolean {
        while (true) {
            val current = activeOperation.get() ?: return false
            if (current.target != target) return false
            // Once an operation waits for a refresh, a failure report no longer releases it; only
            // finishSuccessfulRefresh can.
            if (current.requiredRefreshVersion != null) return false
            if (activeOperation.compareAndSet(current, null)) return true
        }
    }

    fun keepUntilRefresh(
        target: StoreOrderOperationTarget,
        requiredRefreshVersion: Int
    ): Boolean {
        while (true) {
            val current = activeOperation.get() ?: return false
            if (current.target != target) return false
            // Already waiting for a refresh: only the same version counts as kept.
            current.requiredRefreshVersion?.let { return it == requiredRefreshVersion }
            val next = current.copy(requiredRefreshVersion = requiredRefreshVersion)
            if (activeOperation.compareAndSet(current, next)) return true
        }
    }

    fun finishSuccessfulRefresh(completedRefreshVersion: Int): StoreOrderOperationTarget? {
        while (true) {
            val current = activeOperation.get() ?: return null
            val requiredVersion = current.requiredRefreshVersion ?: return null
            // With required version 3, completing refresh 2 returns null and keeps the slot, while
            // refresh 3 or 4 clears it.
            if (completedRefreshVersion < requiredVersion) return null
            if (activeOperation.compareAndSet(current, null)) return current.target
        }
    }

    fun activeTarget(): StoreOrderOperationTarget? {
        return activeOperation.get()?.target
    }

    private data class ActiveOperation(
        val target: StoreOrderOperationTarget,
        val requiredRefreshVersion: Int? = null
    )
}
