package com.selvero.xyxpos.core.data.order

/**
 * Reconcile an incoming authoritative snapshot with the current table slice.
 *
 * Server data wins, but unchanged rows should not be rewritten. If the remote
 * snapshot removed a row, or either list holds duplicate keys, fall back to a
 * full replace so the local slice cannot keep stale survivors around.
 */
internal fun <T : Any, K : Any> applyAuthoritativeOrderRows(
    existing: List<T>,
    incoming: List<T>,
    key: (T) -> K,
    replaceAll: (List<T>) -> Unit,
    upsert: (List<T>) -> Unit
) {
    val existingByKey = existing.associateBy(key)
    val incomingByKey = incoming.associateBy(key)
    // associateBy keeps the last row per key, so two rows sharing a key give map size 1 against
    // list size 2.
    val removedExisting = existingByKey.size != existing.size || incomingByKey.size != incoming.size
    if (removedExisting || existingByKey.keys.any { it !in incomingByKey }) {
        replaceAll(incoming)
        return
    }

    // Relies on T's equals; a key absent from existing yields null, so new rows are upserted.
    val changedRows = incoming.filter { row ->
        existingByKey[key(row)] != row
    }
    if (changedRows.isNotEmpty()) {
        upsert(changedRows)
    }
}
