/*
 * Typed readers for fastjson objects that delegate to SyncJsonValues. A missing key and an
 * explicit null both read as null, and a value of the wrong type throws IllegalArgumentException
 * naming the field. The Value variants turn null into 0, 0 or false.
 */
package com.selvero.xyxpos.core.data.sync

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

internal fun JSONObject.syncLong(key: String): Long? = SyncJsonValues.long(get(key), key)

internal fun JSONObject.syncLongValue(key: String): Long = syncLong(key) ?: 0L

internal fun JSONObject.syncInt(key: String): Int? = SyncJsonValues.integer(get(key), key)

internal fun JSONObject.syncIntValue(key: String): Int = syncInt(key) ?: 0

internal fun JSONObject.syncBoolean(key: String): Boolean? {
    return SyncJsonValues.boolean(get(key), key)
}

internal fun JSONObject.syncBooleanValue(key: String): Boolean = syncBoolean(key) ?: false

/**
 * A present non-array value, such as a string, fails here instead of returning null.
 */
internal fun JSONObject.syncArray(key: String): JSONArray? {
    val value = get(key)
    require(value == null || value is JSONArray) { "Invalid sync array field=$key value=$value" }
    return value as? JSONArray
}

internal fun JSONObject.syncObject(key: String): JSONObject? {
    val value = get(key)
    require(value == null || value is JSONObject) { "Invalid sync object field=$key value=$value" }
    return value as? JSONObject
}
