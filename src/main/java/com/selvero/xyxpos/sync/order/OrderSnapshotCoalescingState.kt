/*
 * Lets a snapshot sender close only if nothing changed since it captured the state. The sender
 * captures the generation, each change bumps it, and closeIfCurrent closes only when the sent
 * generation is still the latest. close ends the state unconditionally.
 */
package com.selvero.xyxpos.sync.order

internal class OrderSnapshotCoalescingState {
    private var latestGeneration = INITIAL_GENERATION
    private var closed = false

    @Synchronized
    fun markChanged(): Long? {
        if (closed) return null
        latestGeneration += 1L
        return latestGeneration
    }

    @Synchronized
    fun captureGeneration(): Long {
        check(!closed) { "订单快照合并状态已经关闭" }
        return latestGeneration
    }

    @Synchronized
    fun closeIfCurrent(sentGeneration: Long): Boolean {
        if (closed) return true
        // A change made after capture leaves the state open and returns false.
        if (sentGeneration != latestGeneration) return false
        closed = true
        return true
    }

    @Synchronized
    fun close() {
        closed = true
    }

    private companion object {
        const val INITIAL_GENERATION = 1L
    }
}
