/*
 * Admits incoming business messages under concurrency caps: a count per lane (shop, master data
 * version and message type) and per source device within that lane, plus a set of message
 * identities already in flight. Callers call acquire before handling and must invoke the returned
 * callback when done. All counters share the instance lock, which the callback also takes.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.order.BusinessMessageType

class BusinessIncomingAdmission {
    /**
     * Counts per key are removed at zero, so these maps hold only keys with work in flight.
     */
    private val lanes = LinkedHashMap<Lane, Int>()
    private val sources = LinkedHashMap<Source, Int>()
    private val active = LinkedHashSet<Identity>()

    // 按通道和来源限制并发；成功时返回释放回调，超限或重复时返回 null
    @Synchronized
    fun acquire(message: BusinessMessage): (() -> Unit)? {
        val lane = Lane(
            shopId = message.shopId,
            generation = message.masterDataVersion,
            type = message.type
        )
        val source = Source(lane, message.sourceSn)
        val identity = Identity(source, message.messageId)
        // Example: when the check is true for the type, a fifth message in one lane or a second
        // one from the same source gets null.
        val laneLimit = if (splitsRecoveryNetworkFromWrites(message.type)) 4 else 8
        val sourceLimit = if (splitsRecoveryNetworkFromWrites(message.type)) 1 else 4
        if (identity in active ||
            lanes.getOrDefault(lane, 0) >= laneLimit ||
            sources.getOrDefault(source, 0) >= sourceLimit
        ) return null

        active += identity
        lanes[lane] = lanes.getOrDefault(lane, 0) + 1
        sources[source] = sources.getOrDefault(source, 0) + 1
        // The remove check makes a repeated release a no-op, so counters are never decremented
        // twice.
        return {
            synchronized(this) {
                if (active.remove(identity)) {
                    lanes.decrement(lane)
                    sources.decrement(source)
                }
            }
        }
    }

    private fun <K> MutableMap<K, Int>.decrement(key: K) {
        // The key is always present here because the identity was still active.
        val next = requireNotNull(this[key]) - 1
        if (next == 0) remove(key) else this[key] = next
    }

    private data class Lane(
        val shopId: Long,
        val generation: Long,
        val type: BusinessMessageType
    )

    private data class Source(
        val lane: Lane,
        val sn: String
    )

    private data class Identity(
        val source: Source,
        val messageId: String
    )
}
