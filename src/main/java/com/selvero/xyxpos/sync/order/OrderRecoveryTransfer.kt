/*
 * Holds large recovery snapshots in memory so they can be transferred in pieces. offer splits a
 * found snapshot into chunks, stores them under a random id with a scope and a 120-second expiry,
 * and replaces the snapshot field with snapshotId and a chunk count. chunk returns one piece per
 * request, and collect on the requesting side asks for each index in turn and rebuilds the string.
 * offer, chunk and release lock the object's monitor around the shared map, while collect keeps no
 * shared state.
 */
package com.selvero.xyxpos.sync.order

import java.util.UUID
import org.json.JSONObject

/**
 * Bounds temporary recovery-snapshot ownership in both directions. Entries are random,
 * scope-bound, explicitly released, and the cache count is hard-capped.
 */
internal object OrderRecoveryTransfer {
    private data class Snapshot(
        val scope: String,
        val chunks: List<String>,
        val expires: Long,
    )

    /**
     * This is 120 seconds in nanoseconds and is compared against System.nanoTime.
     */
    private const val TTL_NS = 120_000_000_000L
    private const val MAX_COUNT = 8
    private const val CHUNK_CHARS = 16_000
    private const val MAX_CHUNKS = 65_536
    private val snapshots = mutableMapOf<String, Snapshot>()

    @Synchronized
    fun offer(response: JSONObject, scope: String): JSONObject {
        if (!response.getBoolean("found")) return response
        val now = System.nanoTime()
        // Expired entries are purged only here; chunk rejects expired entries but does not remove
        // them.
        snapshots.entries.removeAll { it.value.expires < now }
        // The check runs after purging, so a new offer succeeds while 7 or fewer live entries
        // remain, which caps the map at 8.
        check(snapshots.size < MAX_COUNT) { "ORDER_RECOVERY_BUSY" }
        val snapshot = response.getString("snapshot")
        val chunks = buildList {
            var index = 0
            while (index < snapshot.length) {
                var end = minOf(index + CHUNK_CHARS, snapshot.length)
                // This avoids splitting a surrogate pair. If the character at index 15999 is a
                // high surrogate, the chunk ends at 15999 and the next chunk starts there.
                if (end < snapshot.length && snapshot[end - 1].isHighSurrogate()) end -= 1
                add(snapshot.substring(index, end))
                index = end
            }
        }
        val id = UUID.randomUUID().toString()
        snapshots[id] = Snapshot(scope, chunks, now + TTL_NS)
        // The caller's response object is modified in place and returned.
        response.remove("snapshot")
        response.put("snapshotId", id)
        response.put("chunks", chunks.size)
        return response
    }

    @Synchronized
    fun chunk(request: JSONObject, scope: String): JSONObject {
        val id = request.getString("snapshotId")
        // An unknown id and a scope or expiry mismatch produce different error messages.
        val snapshot = snapshots[id] ?: error("ORDER_RECOVERY_EXPIRED")
        check(snapshot.scope == scope && snapshot.expires >= System.nanoTime()) {
            "ORDER_RECOVERY_SCOPE_CHANGED"
        }
        val index = request.getInt("index")
        require(index in snapshot.chunks.indices)
        return JSONObject()
            .put("snapshotId", id)
            .put("index", index)
            .put("content", snapshot.chunks[index])
    }

    @Synchronized
    fun release(id: String, scope: String) {
        // A release with a different scope leaves the entry in place until it expires.
        if (snapshots[id]?.scope == scope) {
            snapshots.remove(id)
        }
    }

    suspend fun collect(
        response: JSONObject,
        request: suspend (JSONObject) -> JSONObject,
    ): JSONObject {
        if (!response.getBoolean("found")) return response
        val id = response.getString("snapshotId")
        val count = response.getInt("chunks")
        // The count must lie in 1..65536 before any request is sent.
        require(count in 1..MAX_CHUNKS)
        val snapshot = buildString {
            repeat(count) { index ->
                val next = request(
                    JSONObject()
                        .put("snapshotId", id)
                        .put("index", index),
                )
                require(next.getString("snapshotId") == id)
                require(next.getInt("index") == index)
                append(next.getString("content"))
            }
        }
        // A copy of the response gets the snapshot restored, so it matches what decodeResponse
        // reads; snapshotId and chunks remain in the copy.
        return JSONObject(response.toString()).put("snapshot", snapshot)
    }
}
