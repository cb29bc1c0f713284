package com.selvero.xyxpos.core.util

/**
 * Remembers which ids changed at each revision, under the scope [K] they changed in, for the
 * latest [capacity] revisions. Not thread-safe: the owner records and reads under its own lock.
 */
class CoreRevisionChangeJournal<K>(
    private val capacity: Int = DEFAULT_CAPACITY,
) {
    private class Entry<K>(val scope: K?, val changedIds: Set<Long>?)

    private val entries = LinkedHashMap<Long, Entry<K>>()

    /** A null scope or null ids mean the change is not attributable, so it spoils any answer. */
    fun record(revision: Long, scope: K?, changedIds: Collection<Long>?) {
        entries[revision] = Entry(scope, changedIds?.toSet())
        while (entries.size > capacity) {
            entries.remove(entries.keys.first())
        }
    }

    /**
     * Ids changed in [scope] after [fromRevision] up to [toRevision]; null when any of those
     * revisions is no longer known, belongs to another or an unknown scope, or lacks its ids.
     */
    fun changesSince(scope: K, fromRevision: Long, toRevision: Long): Set<Long>? {
        if (toRevision < fromRevision) return null
        val result = LinkedHashSet<Long>()
        var revision = fromRevision + 1
        while (revision <= toRevision) {
            val entry = entries[revision] ?: return null
            if (entry.scope != scope) return null
            result += entry.changedIds ?: return null
            revision++
        }
        return result
    }

    fun clear() {
        entries.clear()
    }

    private companion object {
        const val DEFAULT_CAPACITY = 512
    }
}
