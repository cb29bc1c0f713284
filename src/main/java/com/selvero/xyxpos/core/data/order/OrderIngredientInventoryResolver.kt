/*
 * Parses a JSON array of ingredient usages into selections, keeping the text of anything unusable
 * instead of throwing.
 */
package com.selvero.xyxpos.core.data.order

import org.json.JSONArray
import org.json.JSONObject

internal object OrderIngredientInventoryResolver {

    fun resolve(raw: String?): OrderIngredientInventoryResolution {
        if (raw.isNullOrBlank()) {
            return OrderIngredientInventoryResolution(emptyList())
        }

        // Text that is not a JSON array lands whole in unresolved; blank input above yields
        // nothing at all.
        val array = runCatching { JSONArray(raw) }.getOrNull()
            ?: return OrderIngredientInventoryResolution(emptyList(), listOf(raw))

        val selections = mutableListOf<OrderIngredientInventorySelection>()
        val unresolved = mutableListOf<String>()
        for (index in 0 until array.length()) {
            when (val item = array.opt(index)) {
                is JSONObject -> {
                    // optLong and optInt return 0 for missing or non-numeric fields, so such
                    // entries fail the positive checks: [{"ingredientId":5,"useCount":2},3] gives
                    // one selection and unresolved "3".
                    val ingredientId = item.optLong("ingredientId").takeIf { it > 0L }
                    val useCount = item.optInt("useCount")
                    if (ingredientId != null && useCount > 0) {
                        selections += OrderIngredientInventorySelection(ingredientId, useCount)
                    } else {
                        unresolved += item.toString()
                    }
                }

                else -> unresolved += item.toString()
            }
        }
        return OrderIngredientInventoryResolution(selections, unresolved)
    }
}
