/*
 * Counts, by id, how a fetched ad list differs from the local one, without saying which rows
 * changed. Items are compared with their own equals.
 */
package com.selvero.xyxpos.core.data.ad

object AdSnapshotChangePolicy {

    fun <T> compare(
        remoteItems: List<T>,
        localItems: List<T>,
        idSelector: (T) -> Long
    ): AdSnapshotChangeSet {
        val remoteById = LinkedHashMap<Long, T>(remoteItems.size.coerceAtLeast(16))
        // A duplicate id keeps the last item with it.
        remoteItems.forEach { remoteById[idSelector(it)] = it }
        val localById = LinkedHashMap<Long, T>(localItems.size.coerceAtLeast(16))
        localItems.forEach { localById[idSelector(it)] = it }

        // Each new id, and each id whose item differs, counts once.
        val insertedOrUpdated = remoteById.count { (id, item) ->
            localById[id] != item
        }
        // Ids found only locally count as deletions: remote {1, changed 2} against local {2, 3}
        // gives 2 and 1.
        val deleted = localById.keys.count { id -> id !in remoteById }
        return AdSnapshotChangeSet(
            insertedOrUpdatedCount = insertedOrUpdated,
            deletedCount = deleted
        )
    }
}
