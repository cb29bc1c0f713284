/*
 * Runs suspend blocks one at a time per key, while blocks under different keys proceed
 * independently. Each call records itself in a shared map under a plain lock and then suspends on
 * that key's Mutex; the entry is dropped once its last user leaves.
 */
package com.selvero.xyxpos.core.util

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 按 key 互斥执行操作；不同 key 互不阻塞。同 key 并发调用时，操作可获知在它进入时是否已有其他同 key 调用在执行或等待。
 */
class KeyedSuspendOperationGate<K : Any> {
    private class Entry(
        val mutex: Mutex = Mutex(),
        var users: Int = 0,
    )

    private val entries = mutableMapOf<K, Entry>()

    /** 在占住该 key 后执行；同 key 的并发调用会挂起排队。 */
    suspend fun <T> runExclusive(key: K, block: suspend () -> T): T =
        runExclusiveJoining(key) { block() }

    /** 与 [runExclusive] 一样，但告诉操作，它是否在入队前看到了其他同 key 操作。 */
    suspend fun <T> runExclusiveJoining(key: K, block: suspend (Boolean) -> T): T {
        val entry = synchronized(entries) {
            val existing = entries[key] ?: Entry().also { entries[key] = it }
            // True when another same-key call is already running or queued; for example, users at
            // 1 before the increment gives true.
            val joined = existing.users > 0
            existing.users++
            existing to joined
        }
        val (currentEntry, joined) = entry
        try {
            currentEntry.mutex.withLock {
                return block(joined)
            }
        } finally {
            synchronized(entries) {
                // Runs even if the block throws or is cancelled; removing the entry at zero stops
                // finished keys from piling up in the map.
                currentEntry.users--
                if (currentEntry.users == 0) entries.remove(key)
            }
        }
    }
}
