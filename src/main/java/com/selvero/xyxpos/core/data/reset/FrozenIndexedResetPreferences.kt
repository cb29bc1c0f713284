/*
 * Snapshots and later removes SharedPreferences records kept as one key per prefix plus id and
 * listed in a string-set index. Capture encodes each indexed id's prefixed values, with their
 * class names, as a JSON array. Clearing removes only the ids whose values still match that
 * snapshot or whose prefixed keys are all gone. It drops them from the index and deletes their
 * keys in one committed edit.
 */
package com.selvero.xyxpos.core.data.reset

import android.content.SharedPreferences

import org.json.JSONArray

fun SharedPreferences.captureResetIndexedRecords(
    indexKey: String,
    prefixes: List<String>
): Map<String, String> {
    val values = all
    return (getStringSet(indexKey, emptySet()) ?: emptySet())
        .associateWith { id -> encodeResetIndexedRecord(values, id, prefixes) }
}

fun SharedPreferences.clearResetIndexedRecords(
    frozen: Map<String, String>,
    indexKey: String,
    prefixes: List<String>
): Boolean {
    val values = all
    val cleared = frozen.filter { (id, snapshot) ->
        val prefixExists = prefixes.any { prefix -> values.containsKey(prefix + id) }
        // An id whose record changed since capture is kept, so newer writes survive.
        !prefixExists || matchesFrozenIndexedRecord(values, id, prefixes, snapshot)
    }
    val clearedIds = cleared.keys
    return edit().apply {
        val current = getStringSet(indexKey, emptySet()) ?: emptySet()
        putStringSet(indexKey, current - clearedIds)
        clearedIds.forEach { id -> prefixes.forEach { prefix -> remove(prefix + id) } }
    }.commit()
}

private fun matchesFrozenIndexedRecord(
    values: Map<String, *>,
    id: String,
    prefixes: List<String>,
    snapshot: String
): Boolean {
    val array = JSONArray(snapshot)
    val keys = List(array.length()) { array.getJSONArray(it).getString(0) }
    check(keys.distinct().size == keys.size && keys.all(prefixes::contains)) {
        "补报清理快照字段组无效 id=$id snapshot=$snapshot"
    }
    // A prefix absent from the snapshot but present now means the record grew, so it no longer
    // matches.
    if (prefixes.toSet().subtract(keys.toSet()).any { values.containsKey(it + id) }) return false
    return encodeResetIndexedRecord(values, id, keys) == snapshot
}

private fun encodeResetIndexedRecord(
    values: Map<String, *>,
    id: String,
    prefixes: List<String>
): String {
    val array = JSONArray()
    prefixes.forEach { prefix ->
        val value = values[prefix + id]
        check(
            value == null ||
                value is String ||
                value is Long ||
                value is Int ||
                value is Boolean
        ) {
            "补报清理快照字段类型无效 key=$prefix$id value=$value"
        }
        // Storing the class name keeps an Int 1 and a Long 1 from encoding alike.
        array.put(JSONArray().put(prefix).put(value?.javaClass?.name).put(value))
    }
    return array.toString()
}
