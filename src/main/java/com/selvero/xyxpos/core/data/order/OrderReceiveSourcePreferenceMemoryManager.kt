/*
 * Caches preference snapshots per shop id in memory, capped at maxShopCount entries, with all map
 * access under one lock. clear bumps a generation counter that getOrLoad checks, so loads begun
 * before a clear are not cached.
 */
package com.selvero.xyxpos.core.data.order

internal class OrderReceiveSourcePreferenceMemoryManager(
    private val maxShopCount: Int = DEFAULT_MAX_SHOP_COUNT,
) {
    private val lock = Any()
    private val snapshots = LinkedHashMap<Long, OrderReceiveSourcePreferences>()

    @Volatile
    private var generation = 0L

    init {
        require(maxShopCount > 0) { "maxShopCount must be positive" }
    }

    fun getOrLoad(
        shopId: Long,
        loader: () -> OrderReceiveSourcePreferences,
    ): OrderReceiveSourcePreferences {
        val loadGeneration = generation
        synchronized(lock) {
            snapshots[shopId]?.let { return it }
        }
        // The loader runs outside the lock, so concurrent callers may each load the same shop; the
        // first stored value wins and later callers return it.
        val loaded = loader()
        synchronized(lock) {
            // A clear() during loading invalidates the result, so it is not cached.
            if (generation != loadGeneration) return loaded
            snapshots[shopId]?.let { return it }
            putLocked(shopId, loaded)
            return loaded
        }
    }

    fun publish(
        shopId: Long,
        preferences: OrderReceiveSourcePreferences,
    ) {
        synchronized(lock) { putLocked(shopId, preferences) }
    }

    fun clear() {
        synchronized(lock) {
            generation += 1
            snapshots.clear()
        }
    }

    private fun putLocked(
        shopId: Long,
        preferences: OrderReceiveSourcePreferences,
    ) {
        // Removing first moves the key to the end, since reassigning an existing key keeps its old
        // LinkedHashMap position; eviction thus drops the least recently written shop.
        snapshots.remove(shopId)
        snapshots[shopId] = preferences
        // Evict the oldest entries until the limit is respected.
        while (snapshots.size > maxShopCount) {
            snapshots.entries.firstOrNull()?.let { snapshots.remove(it.key) } ?: break
        }
    }

    private companion object {
        const val DEFAULT_MAX_SHOP_COUNT = 8
    }
}
