/*
 * Caches one built value per database, shop token and order id. A cached value is reused while the
 * order facts are unchanged, its master data version meets the caller's minimum and its inventory
 * snapshots cover the requested ones. Lookups and inserts happen under one lock, while the build
 * runs outside it. A generation counter, bumped by clear, makes results built across a clear skip
 * the cache.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import kotlin.collections.LinkedHashMap

internal class FrozenOrderSnapshotReuse<T>(private val sizeOf: (T) -> Int) {
    private data class Origin(
        val database: Any,
        val token: ShopDataScopeToken,
        val orderId: Long,
    )

    private data class Entry<T>(
        val facts: OrderSyncEnvelope,
        val envelope: OrderSyncEnvelope,
        val value: T,
        val bytes: Int,
    )

    // Access-ordered, so eviction drops the least recently used entry first.
    private val entries = LinkedHashMap<Origin, Entry<T>>(16, 0.75f, true)
    private var bytes = 0
    private var generation = 0L

    fun reuseOrBuild(
        database: Any,
        token: ShopDataScopeToken,
        minimumVersion: Long,
        envelope: OrderSyncEnvelope,
        build: () -> T,
    ): T {
        val origin = Origin(database, token, envelope.order.id)
        // Version-dependent fields are blanked so only the order facts are compared.
        val facts = envelope.copy(
            masterDataVersion = 0,
            sentAt = "",
            inventorySnapshots = emptyList(),
        )
        // Recorded so that a clear during build() can be detected afterwards.
        val startGeneration: Long
        synchronized(entries) {
            val cached = entries[origin]
            if (cached != null && matches(minimumVersion, facts, envelope, cached)) return cached.value
            startGeneration = generation
        }
        val fresh = build()
        val size = sizeOf(fresh)
        synchronized(entries) {
            // A clear ran during the build, so the fresh value is returned without repopulating
            // the cleared cache.
            if (startGeneration != generation) return fresh
            val latest = entries[origin]
            // Another caller cached a matching value meanwhile; returning it keeps callers on one
            // shared instance.
            if (latest != null && matches(minimumVersion, facts, envelope, latest)) return latest.value
            // A value above the whole budget would overflow even in an empty cache, so it is never
            // stored.
            if (size > MAX_BYTES) return fresh
            entries.remove(origin)?.let { bytes -= it.bytes }
            entries[origin] = Entry(facts, envelope, fresh, size)
            bytes += size
            // Oldest entries go first; for example, 7 MiB cached plus a new 2 MiB entry evicts
            // until 8 MiB or less remains.
            while (entries.size > 32 || bytes > MAX_BYTES) {
                val oldest = entries.entries.iterator()
                bytes -= oldest.next().value.bytes
                oldest.remove()
            }
            return fresh
        }
    }

    /**
     * Example: a cached envelope at version 5 with snapshots {a, b} serves minimum 4 with {a}, but
     * not minimum 6.
     */
    private fun matches(
        minimumVersion: Long,
        facts: OrderSyncEnvelope,
        expected: OrderSyncEnvelope,
        entry: Entry<T>,
    ): Boolean = entry.envelope.masterDataVersion >= minimumVersion && entry.facts == facts &&
        entry.envelope.inventorySnapshots.containsAll(expected.inventorySnapshots)

    fun clear() {
        synchronized(entries) {
            generation++
            entries.clear()
            bytes = 0
        }
    }

    private companion object { const val MAX_BYTES = 8 * 1024 * 1024 }
}
