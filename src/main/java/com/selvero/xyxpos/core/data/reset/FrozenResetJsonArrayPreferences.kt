/*
 * Captures a JSON array preference after checking that each element is an object. It later clears
 * only the objects present at capture, matched by their serialized text, so elements added since
 * then survive.
 */
package com.selvero.xyxpos.core.data.reset

import android.content.SharedPreferences

import org.json.JSONArray

fun SharedPreferences.captureResetJsonArray(key: String): String {
    // A missing key is treated as an empty array.
    val raw = getString(key, null) ?: "[]"
    val array = JSONArray(raw)
    repeat(array.length()) { array.getJSONObject(it) }
    return raw
}

fun SharedPreferences.clearResetJsonArray(
    key: String,
    frozen: String,
): Boolean {
    val frozenArray = JSONArray(frozen)
    val frozenValues =
        HashSet<String>(frozenArray.length()).apply {
            repeat(frozenArray.length()) { add(frozenArray.getJSONObject(it).toString()) }
        }
    val current = JSONArray(getString(key, null) ?: "[]")
    val retained = JSONArray()
    repeat(current.length()) { index ->
        val value = current.getJSONObject(index)
        if (value.toString() !in frozenValues) retained.put(value)
    }
    return edit().putString(key, retained.toString()).commit()
}
