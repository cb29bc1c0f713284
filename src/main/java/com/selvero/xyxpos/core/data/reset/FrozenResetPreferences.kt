/*
 * Snapshots prefixed text preferences and later deletes the keys picked from that snapshot,
 * pruning an optional index set of ids in the same edit.
 */
package com.selvero.xyxpos.core.data.reset

import android.content.SharedPreferences

internal fun SharedPreferences.captureResetStrings(
    prefix: String,
    indexKey: String? = null
): Map<String, String> {
    return all.filterKeys { key -> key.startsWith(prefix) && key != indexKey }
        .mapValues { (key, value) ->
            check(value is String) { "营业重置记录不是文本 key=$key" }
            value
        }
}

internal fun SharedPreferences.clearResetStrings(
    frozen: Map<String, String>,
    recordPrefix: String,
    indexKey: String? = null
): Boolean {
    require(frozen.keys.all { key -> key.startsWith(recordPrefix) }) { "营业重置记录范围无效" }
    val keys = frozenResetCleanupKeys(frozen, all)
    val editor = edit()
    keys.forEach(editor::remove)
    if (indexKey != null) {
        // Index entries hold the record keys without their prefix
        val ids = keys.mapTo(HashSet()) { key -> key.removePrefix(recordPrefix) }
        editor.putStringSet(indexKey, getStringSet(indexKey, emptySet()).orEmpty() - ids)
    }
    // Removals and the index update commit together; false means the write failed.
    return editor.commit()
}
