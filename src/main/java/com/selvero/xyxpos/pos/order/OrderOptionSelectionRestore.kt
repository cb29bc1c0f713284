/*
 * Rebuilds saved option selections from a JSON array snapshot, giving practice ids as a set and
 * ingredient ids with their use counts. Both go through optionObjects, which ignores non-object
 * elements and yields nothing for null, blank or unparseable input.
 */
package com.selvero.xyxpos.pos.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

internal fun restorePracticeSelection(snapshot: String?): Set<Long> =
    optionObjects(snapshot)
        .mapNotNull { it.getLong("id")?.takeIf { id -> id > 0 } }
        .toSet()

internal fun restoreIngredientSelection(snapshot: String?): Map<Long, Int> =
    optionObjects(snapshot)
        .mapNotNull { option ->
            val ingredientId = option.getLong("ingredientId")?.takeIf { it > 0 } ?: return@mapNotNull null
            val useCount = option.getInteger("useCount")?.takeIf { it > 0 } ?: return@mapNotNull null
            ingredientId to useCount
        }
        .toMap()

private fun optionObjects(snapshot: String?): List<JSONObject> =
    if (snapshot.isNullOrBlank()) {
        emptyList()
    } else {
        // Parse errors are swallowed and yield an empty list instead of throwing.
        runCatching { JSON.parseArray(snapshot).filterIsInstance<JSONObject>() }.getOrDefault(emptyList())
    }
