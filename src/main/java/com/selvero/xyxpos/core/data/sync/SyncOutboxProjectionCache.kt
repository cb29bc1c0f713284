/*
 * Memoizes conflation projections of outbox events per database, keyed by event id. A cached
 * projection is reused only when every input, including ordinal and validator, matches the event;
 * otherwise the policy computes it again. Each cache evicts least recently used entries to stay
 * within both limits.
 */
package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import java.util.WeakHashMap

internal object SyncOutboxProjectionCache {
    private const val MAX_ENTRIES = 128
    /**
     * Caps the summed payload length per database; a single larger payload is never cached.
     */
    private const val MAX_BODY_CHARS = 2_097_152
    /**
     * Weak keys let a cache go once its database is unreachable, and every access holds this map's
     * lock.
     */
    private val databases = WeakHashMap<CoreRoomDatabase, Cache>()

    /**
     * Equality also compares the validator function, so swapping it invalidates entries.
     */
    private data class Input(
        val id: String,
        val shop: Long,
        val source: String,
        val type: String,
        val aggregate: String,
        val body: String,
        val ordinal: Long,
        val validator: ((String) -> Unit)?,
    )

    private data class Entry(val input: Input, val projection: SyncOutboxProjection)

    private class Cache {
        // Access-ordered, so iteration starts at the least recently used entry.
        val entries: LinkedHashMap<String, Entry> = LinkedHashMap(16, 0.75f, true)
        var bodyChars: Int = 0
    }

    fun describe(database: CoreRoomDatabase, event: SyncOutboxEntity, ordinal: Long): SyncOutboxProjection? {
        val function = validator(event.eventType)
        val input = Input(
            event.eventId, event.shopId, event.sourceSn, event.eventType, event.aggregateId,
            event.payloadJson, ordinal, function,
        )
        synchronized(databases) { databases[database]?.entries?.get(event.eventId)?.takeIf { it.input == input }?.let { return it.projection } }
        return SyncOutboxConflationPolicy.describe(event, ordinal)?.also {
            // Only cache when the validator has not been swapped while projecting.
            if (input.body.length <= MAX_BODY_CHARS && validator(event.eventType) === function) {
                synchronized(databases) {
                    val cache = databases.getOrPut(database) { Cache() }
                    // Subtract a replaced entry's length first so bodyChars stays equal to the sum
                    // of cached bodies.
                    cache.entries.remove(input.id)?.let { cache.bodyChars -= it.input.body.length }
                    cache.entries[input.id] = Entry(input, it)
                    cache.bodyChars += input.body.length
                    val iterator = cache.entries.entries.iterator()
                    // Evicts from the oldest end, and the newest entry survives because it is last
                    // and within the cap. With 129 entries, one is removed.
                    while (cache.entries.size > MAX_ENTRIES || cache.bodyChars > MAX_BODY_CHARS) {
                        cache.bodyChars -= iterator.next().value.input.body.length
                        iterator.remove()
                    }
                }
            }
        }
    }

    private fun validator(type: String): ((String) -> Unit)? = if (type == "ORDER_SYNC_TASK_OUTBOX") {
        SyncOutboxConflationContracts.validateOrderSnapshot
    } else {
        SyncOutboxConflationContracts.validateBusinessMessage
    }
}
