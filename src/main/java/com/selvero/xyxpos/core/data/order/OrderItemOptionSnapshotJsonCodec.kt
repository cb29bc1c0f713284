/*
 * Serializes practice and ingredient option snapshots to JSON with fastjson, and checks stored
 * JSON strings against the same field rules. The encoders sort by id before checking and
 * serializing, so the same items in any order produce the same string, and an empty list yields
 * null rather than an empty array. The validators share parseObjectArray, which demands a
 * non-empty array made only of objects. Missing required input and bad ids or price types raise
 * IllegalArgumentException. Malformed JSON raises OrderOptionReadException. A bad ingredient count
 * in stored JSON raises OrderOptionQuantityException, so callers can tell these failures apart.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

object OrderItemOptionSnapshotJsonCodec {
    fun encodePracticeItems(items: List<OrderPracticeItemSnapshot>): String? {
        if (items.isEmpty()) return null
        // Items are checked in sorted order, so when several are invalid the one with the lowest
        // id triggers the exception.
        val sorted = items.sortedBy { it.id }
        sorted.forEach { item ->
            if (item.id <= 0L) {
                throw IllegalArgumentException("\u505a\u6cd5\u5feb\u7167\u7f3a\u5c11\u6709\u6548\u505a\u6cd5 ID")
            }
            if (item.categoryId <= 0L) {
                throw IllegalArgumentException("\u505a\u6cd5\u5feb\u7167\u7f3a\u5c11\u6709\u6548\u5206\u7c7b ID id=${item.id}")
            }
            if (item.priceType.isBlank()) {
                throw IllegalArgumentException("\u505a\u6cd5\u5feb\u7167\u7f3a\u5c11\u52a0\u4ef7\u65b9\u5f0f id=${item.id}")
            }
        }
        return JSON.toJSONString(sorted)
    }

    fun encodeIngredientItems(items: List<OrderIngredientItemSnapshot>): String? {
        if (items.isEmpty()) return null
        val sorted = items.sortedBy { it.id }
        // An ingredient item needs a positive relation id, a positive ingredient id and a positive
        // use count.
        sorted.forEach { item ->
            if (item.id <= 0L) {
                throw IllegalArgumentException("\u52a0\u6599\u5feb\u7167\u7f3a\u5c11\u6709\u6548\u5173\u7cfb ID")
            }
            if (item.ingredientId <= 0L) {
                throw IllegalArgumentException("\u52a0\u6599\u5feb\u7167\u7f3a\u5c11\u6709\u6548\u52a0\u6599 ID relationId=${item.id}")
            }
            if (item.useCount <= 0) {
                throw IllegalArgumentException("\u52a0\u6599\u5feb\u7167\u4f7f\u7528\u6570\u91cf\u65e0\u6548 relationId=${item.id}")
            }
        }
        return JSON.toJSONString(sorted)
    }

    /**
     * With required false, blank input passes without checks; with required true it throws. A
     * missing key reads as 0 through getLongValue, so it fails the same positive-id check.
     */
    fun requireValidPracticeItems(rawValue: String?, required: Boolean, context: String) {
        parseObjectArray(rawValue, required, "\u505a\u6cd5", context)?.forEachIndexed { index, element ->
            if (element.getLongValue("id") <= 0L) {
                throw IllegalArgumentException("$context \u505a\u6cd5\u5feb\u7167\u7f3a\u5c11\u6709\u6548 ID index=$index")
            }
            if (element.getLongValue("categoryId") <= 0L) {
                throw IllegalArgumentException("$context \u505a\u6cd5\u5feb\u7167\u7f3a\u5c11\u6709\u6548\u5206\u7c7b ID index=$index")
            }
            if (element.getString("priceType").isNullOrBlank()) {
                throw IllegalArgumentException("$context \u505a\u6cd5\u5feb\u7167\u7f3a\u5c11\u52a0\u4ef7\u65b9\u5f0f index=$index")
            }
        }
    }

    fun requireValidIngredientItems(rawValue: String?, required: Boolean, context: String) {
        parseObjectArray(rawValue, required, "\u52a0\u6599", context)?.forEachIndexed { index, element ->
            if (element.getLongValue("id") <= 0L) {
                throw IllegalArgumentException("$context \u52a0\u6599\u5feb\u7167\u7f3a\u5c11\u6709\u6548\u5173\u7cfb ID index=$index")
            }
            if (element.getLongValue("ingredientId") <= 0L) {
                throw IllegalArgumentException("$context \u52a0\u6599\u5feb\u7167\u7f3a\u5c11\u6709\u6548\u52a0\u6599 ID index=$index")
            }
            // Only this count check throws OrderOptionQuantityException instead of
            // IllegalArgumentException, and its message includes the whole raw string.
            if (element.getIntValue("useCount") <= 0) {
                throw OrderOptionQuantityException("$context \u52a0\u6599\u5feb\u7167\u4f7f\u7528\u6570\u91cf\u65e0\u6548 index=$index raw=$rawValue")
            }
        }
    }

    private fun parseObjectArray(
        rawValue: String?,
        required: Boolean,
        optionName: String,
        context: String
    ): List<JSONObject>? {
        // Trimming makes whitespace-only input behave like null.
        val raw = rawValue?.trim().orEmpty()
        if (raw.isEmpty()) {
            if (required) {
                throw IllegalArgumentException("$context \u7f3a\u5c11\u5fc5\u9700\u7684${optionName}\u5feb\u7167")
            }
            return null
        }
        // Any exception from parsing is rethrown as OrderOptionReadException with the original
        // kept as its cause.
        val array = runCatching<JSONArray?> {
            JSON.parseArray(raw)
        }.getOrElse {
            throw OrderOptionReadException("$context ${optionName}\u5feb\u7167\u4e0d\u662f\u5408\u6cd5 JSON \u6570\u7ec4 raw=$rawValue", it)
        }
        // An empty array is rejected even when the snapshot is not required, so "[]" is an error
        // while a blank string is not.
        if (array == null || array.isEmpty()) {
            throw OrderOptionReadException("$context ${optionName}\u5feb\u7167\u4e0d\u80fd\u4e3a\u7a7a\u6570\u7ec4 raw=$rawValue")
        }
        // Each element must be a JSON object. E.g. "[1]" throws at index 0, naming that index in
        // the message.
        return List(array.size) { index ->
            array[index] as? JSONObject ?: throw OrderOptionReadException(
                "$context ${optionName}\u5feb\u7167\u5fc5\u987b\u7531\u5bf9\u8c61\u7ec4\u6210 index=$index raw=$rawValue"
            )
        }
    }
}
