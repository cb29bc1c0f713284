/*
 * Runs blocks one at a time per key while different keys run in parallel, keeping a lock entry
 * only while a caller uses its key.
 */
package com.selvero.xyxpos.core.util

import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** 按键串行执行操作；锁可重入，同一线程可再次进入。 */
class KeyedBlockingOperationGate<K> {
    private val entries = LinkedHashMap<K, Entry>()

    fun <T> runExclusive(key: K, block: () -> T): T {
        val entry = synchronized(entries) {
            // The user is counted under the map lock before locking, so a finishing caller cannot
            // drop an entry another thread will wait on.
            entries.getOrPut(key, ::Entry).also { it.users++ }
        }
        try {
            entry.lock.withLock { return block() }
        } finally {
            synchronized(entries) {
                entry.users--
                if (entry.users == 0) entries.remove(key)
            }
        }
    }

    private class Entry(val lock: ReentrantLock = ReentrantLock(), var users: Int = 0)
}
