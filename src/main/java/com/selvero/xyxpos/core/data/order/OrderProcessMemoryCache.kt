/*
 * Holds the process lists of up to 128 orders in memory, keyed by shop and order. A list is
 * returned only to a caller holding the same database instance and revision. Entries keep the
 * database weakly, so once that database is collected they can no longer match. Every method is
 * synchronized on the object.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import java.lang.ref.WeakReference

internal object OrderProcessMemoryCache {
    private const val MAX_ORDERS = 128

    private data class Key(
        val shopId: Long,
        val orderId: Long
    )

    private data class Entry(
        val database: WeakReference<CoreRoomDatabase>,
        val revision: Long,
        val processes: List<OrderProcessEntity>
    )

    // Access-ordered, so the first entry is the least recently used one.
    private val entries = LinkedHashMap<Key, Entry>(MAX_ORDERS, 0.75f, true)

    /**
     * Returns null on a miss, a different or collected database, or another revision; a stale
     * entry stays in place until it is overwritten or evicted.
     */
    @Synchronized
    fun peek(database: CoreRoomDatabase, shopId: Long, orderId: Long, revision: Long): List<OrderProcessEntity>? =
        entries[Key(shopId, orderId)]
            ?.takeIf { it.database.get() === database && it.revision == revision }
            ?.processes

    @Synchronized
    fun put(database: CoreRoomDatabase, shopId: Long, orderId: Long, revision: Long, processes: List<OrderProcessEntity>) {
        require(shopId > 0L && orderId > 0L)
        // Every cached process must belong to the keyed shop.
        require(processes.all { it.deptId == shopId })
        entries[Key(shopId, orderId)] = Entry(WeakReference(database), revision, processes.toList())
        // Because the map is access-ordered, inserting a 129th order drops the least recently used
        // one.
        while (entries.size > MAX_ORDERS) {
            val iterator = entries.entries.iterator()
            iterator.next()
            iterator.remove()
        }
    }

    @Synchronized
    fun clear() {
        entries.clear()
    }
}
