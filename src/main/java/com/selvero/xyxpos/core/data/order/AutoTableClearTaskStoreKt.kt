/*
 * Converts tasks to JSON strings and back, and merges new task lists into the raw stored set.
 * Decoding returns a map keyed by the raw string, so the merge removes exactly the entries that
 * parsed for this shop. Every other raw entry is left in place, including corrupt ones and ones
 * that belong to another shop.
 */
@file:JvmName("AutoTableClearTaskStoreKt")

package com.selvero.xyxpos.core.data.order

import java.util.concurrent.CancellationException

import org.json.JSONObject

// Entries that fail to decode are kept untouched; decodable ones are replaced by the given tasks.
internal fun mergeAutoTableClearTaskStorage(
    shopId: Long,
    original: Set<String>,
    tasks: List<AutoTableClearTask>,
    onFailure: (String, Exception) -> Unit,
): Set<String> {
    // For example, if original is {A (valid), B (corrupt)} and tasks is [T], the result is {B,
    // encode(T)}.
    require(shopId > 0L && tasks.all { it.shopId == shopId })
    return original.minus(
        decodeAutoTableClearTasks(shopId, original, onFailure).keys,
    ) + tasks.map(::encodeAutoTableClearTask)
}

internal fun decodeAutoTableClearTasks(
    shopId: Long,
    original: Set<String>,
    onFailure: (String, Exception) -> Unit,
): Map<String, AutoTableClearTask> {
    require(shopId > 0L)
    // Each raw entry is decoded on its own. A failure is reported through onFailure, and only that
    // entry is left out of the map.
    return original.mapNotNull { raw ->
        try {
            val task = requireAutoTableClearTask(raw)
            require(task.shopId == shopId) {
                "自动清台任务存储店铺不匹配 expected=$shopId actual=${task.shopId}"
            }
            raw to task
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            onFailure(raw, error)
            null
        }
    }.toMap()
}

internal fun encodeAutoTableClearTask(task: AutoTableClearTask): String =
    JSONObject()
        .put("shopId", task.shopId)
        .put("deskId", task.deskId)
        .put("deskRecordId", task.deskRecordId)
        .put("executeAtMillis", task.executeAtMillis)
        .put("attempts", task.attempts)
        .toString()

/**
 * getLong throws when a required key is missing, and the caller treats that entry as invalid.
 */
private fun requireAutoTableClearTask(rawValue: String): AutoTableClearTask {
    val json = JSONObject(rawValue)
    val task = AutoTableClearTask(
        shopId = json.getLong("shopId"),
        deskId = json.getLong("deskId"),
        deskRecordId = json.getLong("deskRecordId"),
        executeAtMillis = json.getLong("executeAtMillis"),
        // Entries written before the retry count was stored are first attempts.
        attempts = json.optInt("attempts", 1),
    )
    // Every field must be positive, so a stored attempts value of 0 is rejected.
    require(
        task.shopId > 0L &&
            task.deskId > 0L &&
            task.deskRecordId > 0L &&
            task.executeAtMillis > 0L &&
            task.attempts > 0,
    ) { "自动清台任务内容或身份损坏" }
    return task
}
