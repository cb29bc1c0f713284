/*
 * Serializes blocks per string key using a reference-counted lock kept in a shared map, which
 * drops the key once no caller holds or awaits it.
 */
package com.selvero.xyxpos.core.data.order

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** 按稳定业务身份串行化慢网络 I/O；键值只保存在内存中，无人使用时移除。 */
object BusinessObjectNetworkGate {
    private class Entry(
        val lock: ReentrantLock = ReentrantLock(),
        var users: Int = 0
    )

    private val entries = mutableMapOf<String, Entry>()

    fun <T> run(key: String, block: () -> T): T {
        val entry = synchronized(entries) {
            // The count rises under the map lock, so a finishing caller cannot remove this entry
            // before we lock it.
            entries.getOrPut(key) { Entry() }.also { it.users++ }
        }
        return try {
            entry.lock.withLock(block)
        } finally {
            synchronized(entries) {
                entry.users--
                if (entry.users == 0) entries.remove(key)
            }
        }
    }
}
