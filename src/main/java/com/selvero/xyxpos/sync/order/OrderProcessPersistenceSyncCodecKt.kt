/*
 * Decodes a JSON array section row by row with a decoder the caller supplies, and returns the rows
 * that decoded, in their original order. An absent section gives an empty list; a non-array
 * section is logged and also gives an empty list.
 */
@file:JvmName("OrderProcessPersistenceSyncCodecKt")

package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import java.util.concurrent.CancellationException

fun <T> decodeOrderAuxiliarySection(
    value: Any?,
    section: String,
    commandId: String?,
    decode: (JSONObject) -> T,
): List<T> {
    // The offending row is serialized back to JSON text, and the log message carries the section
    // and commandId.
    fun failed(row: Any?, error: Exception) {
        logSyncFailure(
            "OrderSyncCodec",
            "订单附属记录无法解码 commandId=$commandId section=$section",
            JSON.toJSONString(row),
            error,
        )
    }
    if (value == null) return emptyList()
    val rows = value as? JSONArray
    if (rows == null) {
        failed(value, IllegalArgumentException("Order auxiliary section is not an array"))
        return emptyList()
    }
    // A row that fails to decode is logged and skipped; the rest of the section is kept.
    return rows.mapNotNull { row ->
        try {
            // A row that is not an object, such as a number or a nested array, counts as a bad
            // row.
            val item = row as? JSONObject ?: throw IllegalArgumentException("Order auxiliary record is not an object")
            decode(item)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed(row, e)
            null
        }
    }
}
