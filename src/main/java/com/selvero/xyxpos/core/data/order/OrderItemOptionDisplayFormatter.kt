/*
 * Turns stored order-item option data into short display strings: a specification name, joined
 * practice names, ingredient names with counts, and package contents. The specification name falls
 * back to the goods cache snapshot, limited to the given department. Practice and ingredient
 * arrays are parsed with org.json. A parse failure is logged through diagnosticOrNull and becomes
 * null, so callers get no text rather than an error. Every input and field goes through
 * normalizedText, so blank values and the literal text "null" count as absent.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.goods.AssGoodsSpecificationEntity
import com.selvero.xyxpos.core.data.goods.GoodsInfoCacheSnapshot
import com.selvero.xyxpos.core.data.goods.GoodsInfoManager
import com.selvero.xyxpos.core.data.goods.GoodsSpecificationEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.diagnosticOrNull
import org.json.JSONArray
import org.json.JSONObject

object OrderItemOptionDisplayFormatter {
    fun specificationText(
        specName: String?,
        hasSpecification: Boolean?,
        specId: Long?,
        deptId: Long?,
        snapshot: GoodsInfoCacheSnapshot = GoodsInfoManager.cacheSnapshot
    ): String? {
        // A stored name always wins; the cache is read only when that name is absent.
        normalizedText(specName)?.let { return it }

        val safeSpecId = specId?.takeIf { it > 0L }
        // Zero or negative ids count as missing, so lookup proceeds only if the flag is true or a
        // positive id exists.
        if (hasSpecification != true && safeSpecId == null) return null
        val safeDeptId = deptId?.takeIf { it > 0L }
        // The id is first tried as a relation key; a relation from another department is dropped
        // when a positive department id is given.
        val ref: AssGoodsSpecificationEntity? = safeSpecId?.let { snapshot.specificationRelationsById[it] }
            ?.takeIf { safeDeptId == null || it.deptId == safeDeptId }
        // Without a usable relation the id is tried directly as a specification key. E.g. specId 5
        // with deptId 2, where relation 5 has deptId 3, gives ref null, then
        // specificationsById[5].
        val spec: GoodsSpecificationEntity? = ref?.let { snapshot.specificationsById[it.specificationId] }
            ?: safeSpecId?.let { snapshot.specificationsById[it] }
        // A specification whose deptId is null is shared and accepted for any department.
        val scopedSpec = spec?.takeIf { safeDeptId == null || it.deptId == null || it.deptId == safeDeptId }
        return normalizedText(scopedSpec?.name)
    }

    fun practiceText(rawValue: String?): String? {
        val array = optionArray(rawValue, "practiceItems") ?: return null
        // Entries that are not objects or have no usable name are skipped; an empty joined result
        // becomes null.
        return buildList {
            for (i in 0 until array.length()) {
                practiceNameAt(array, i)?.let(::add)
            }
        }.joinToString("、").takeIf { it.isNotBlank() }
    }

    fun ingredientText(rawValue: String?): String? {
        val array = optionArray(rawValue, "ingredientItems") ?: return null
        // E.g. A with useCount 2 and B with useCount 1 render as "Ax2、B".
        return array.toIngredientSelections()
            .joinToString("、") { selection ->
                if (selection.count > 1) "${selection.name}x${selection.count}" else selection.name
            }
            .takeIf { it.isNotBlank() }
    }

    fun packageContentText(rawValue: String?): String? {
        val snapshot = normalizedText(rawValue) ?: return null
        return OrderPackageGoodsSnapshotParser.parse(snapshot)
            .joinToString("、") { "${it.goodsName}x${it.quantity}" }
            .takeIf { it.isNotBlank() }
    }

    private fun optionArray(rawValue: String?, field: String): JSONArray? {
        val snapshot = normalizedText(rawValue) ?: return null
        return try {
            JSONArray(snapshot)
        } catch (error: Exception) {
            diagnosticOrNull("order_option_display") {
                CoreLogger.e(
                    "OrderOption",
                    "选项快照解析失败 field=$field raw=$snapshot",
                    error
                )
            }
            null
        }
    }

    private fun practiceNameAt(array: JSONArray, index: Int): String? {
        val item: JSONObject? = array.optJSONObject(index)
        return normalizedText(item?.optString("name"))
    }

    private fun JSONArray.toIngredientSelections(): List<IngredientSelection> {
        return buildList {
            for (i in 0 until length()) {
                optJSONObject(i)
                    ?.let { item ->
                        val name = normalizedText(item.optString("ingredientName")) ?: return@let null
                        // Entries with a missing, zero or negative useCount are dropped rather
                        // than shown.
                        val count = item.optInt("useCount", 0).takeIf { it > 0 } ?: return@let null
                        IngredientSelection(name, count)
                    }
                    ?.let(::add)
            }
        }
    }

    private fun normalizedText(text: String?): String? {
        // The match is case-insensitive, so " NULL " also maps to null.
        return text?.trim().orEmpty().takeIf { it.isNotEmpty() && !it.equals("null", true) }
    }

    private data class IngredientSelection(
        val name: String,
        val count: Int
    )
}
