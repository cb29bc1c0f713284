/*
 * Reads one key of a shop settings JSON object as a list of rows: a missing key gives null, and a
 * lone object becomes a one-row array.
 */
@file:JvmName("ShopSettingSnapshotWriterKt")

package com.selvero.xyxpos.core.data.shop

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

internal fun JSONObject.shopSettingRows(
    key: String,
    nullMeansEmpty: Boolean = false,
    single: Boolean = false
): JSONArray? {
    if (!containsKey(key)) return null
    return when (val value = get(key)) {
        // A present JSON null is empty only on request, so callers can tell "clear all rows" from
        // "leave unchanged".
        null -> if (nullMeansEmpty) JSONArray() else null
        is JSONArray -> value
        is JSONObject -> JSONArray(listOf(value))
        else -> error("店铺配置字段不是对象或数组 field=$key raw=${JSON.toJSONString(value)}")
    }?.also { array -> require(!single || array.size <= 1) { "店铺配置字段只允许一个对象 field=$key" } }
}
