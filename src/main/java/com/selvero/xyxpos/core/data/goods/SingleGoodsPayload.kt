/*
 * Picks exactly one goods row by id from a response that may be a bare array, a wrapped object or
 * a single row. It also gathers that row's relation rows from two places: lists embedded in the
 * row and same-named top-level arrays. unwrap turns the input into an object holding
 * goodsInfoList, and select then filters and checks it through relations, requireIdentity and
 * requirePositive, throwing on any mismatch. The result is rebuilt as goodsInfo wrapping the
 * one-row goodsInfoList plus the filtered top-level relation arrays.
 */
package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.shop.ShopDataScope

/** 单菜品接口响应按 `goodsId` 选出目标菜品，并校验其关系行。 */
object SingleGoodsPayload {
    /**
     * Maps each relation list field to the field holding its referenced id. Label rows are checked
     * and grouped by that id alone, without an own id.
     */
    val relationReferences = mapOf(
        "assGoodsSpecificationList" to "specificationId",
        "assGoodsPracticeList" to "practiceId",
        "assGoodsIngredientList" to "ingredientId",
        "assGoodsLabelList" to "labelId"
    )

    fun select(payload: Any, goodsId: Long): JSONObject {
        val root = unwrap(payload)
        val goodsInfoList = root["goodsInfoList"] as? JSONArray
            ?: throw IllegalStateException("菜品列表不是数组")
        val matches = goodsInfoList.filterIsInstance<JSONObject>()
            .filter { row -> row["id"]?.toString()?.toLongOrNull() == goodsId }
        // Both zero and several matching rows fail. Ids are compared after toString, so 7 and "7"
        // both match goodsId 7.
        require(matches.size == 1) { "单菜品目标缺失或重复 id=$goodsId count=${matches.size}" }
        val goods = matches.single().also { row ->
            requireIdentity(row)
        }
        val responseRelations = JSONObject().fluentPut(
            "goodsInfoList",
            com.alibaba.fastjson.JSONArray(listOf(goods))
        )
        relationReferences.forEach { (field, idField) ->
            val candidates = buildList {
                if (goods.containsKey(field)) {
                    // Embedded relations must point back to the selected goods. A mismatched or
                    // missing goodsId throws instead of being dropped.
                    relations(goods[field], field).forEach { relation ->
                        val parentGoodsId = relation["goodsId"]?.toString()?.toLongOrNull()
                        require(parentGoodsId == goodsId) {
                            "菜品内嵌关系父项不匹配 id=$goodsId field=$field"
                        }
                        add(relation)
                    }
                }
                if (root.containsKey(field)) {
                    // Sibling rows that are not objects are skipped rather than rejected.
                    val sibling = (root[field]?.let { value ->
                        value as? com.alibaba.fastjson.JSONArray
                            ?: throw IllegalStateException("商品关系字段不是数组 field=$field")
                    } ?: emptyList<Any>()).filterIsInstance<JSONObject>()
                    // Top-level rows for other goods are left out without error, and only the kept
                    // rows are copied into the response.
                    val selected = sibling.filter { relation ->
                        relation["goodsId"]?.toString()?.toLongOrNull() == goodsId
                    }
                    responseRelations.put(field, com.alibaba.fastjson.JSONArray(selected))
                    addAll(selected)
                }
            }
            candidates.forEach { relation ->
                requireIdentity(relation, hasId = field != "assGoodsLabelList")
                requirePositive(relation, idField)
            }
            // The same relation may appear both embedded and top-level. That is allowed only when
            // the copies are equal, so two label rows with labelId 3 must match exactly.
            val rowsByIdentity = candidates.groupBy { relation ->
                if (field == "assGoodsLabelList") {
                    relation[idField].toString()
                } else relation["id"].toString()
            }
            rowsByIdentity.forEach { (key, rows) ->
                require(rows.distinct().size == 1) {
                    "菜品关系重复且冲突 field=$field key=$key"
                }
            }
        }
        return JSONObject().fluentPut("goodsInfo", responseRelations)
    }

    private fun unwrap(value: Any): JSONObject = when {
        // A bare array is taken as the goods list itself.
        value is com.alibaba.fastjson.JSONArray ->
            JSONObject().fluentPut("goodsInfoList", value)
        value !is JSONObject -> throw IllegalStateException("单菜品接口不是对象或数组")
        // goodsInfo is unwrapped recursively, so nested wrappers are peeled until a list, array or
        // id-bearing row is reached. A null goodsInfo throws.
        value.containsKey("goodsInfo") ->
            unwrap(requireNotNull(value["goodsInfo"]))
        value.containsKey("goodsInfoList") -> value
        value.containsKey("id") -> {
            JSONObject().fluentPut("goodsInfoList", com.alibaba.fastjson.JSONArray(listOf(value)))
        }
        else -> throw IllegalStateException("单菜品接口缺少目标列表")
    }

    fun relations(value: Any?, field: String): List<JSONObject> {
        if (value == null) return emptyList()
        val array = value as? com.alibaba.fastjson.JSONArray
            ?: throw IllegalStateException("商品关系字段不是数组 field=$field")
        return array.map { item ->
            item as? JSONObject ?: throw IllegalStateException("商品关系行不是对象 field=$field")
        }
    }

    fun requireIdentity(row: JSONObject, hasId: Boolean = true) {
        if (hasId) requirePositive(row, "id")
        ShopDataScope.resolveIncomingShopId(row["deptId"]?.toString()?.toLongOrNull())
    }

    fun requirePositive(row: JSONObject, field: String): Long {
        // Values are parsed through toString, so zero, negatives, decimals such as "1.0" and
        // non-numeric text all throw.
        return row[field]?.toString()?.toLongOrNull()?.takeIf { it > 0L }
            ?: throw IllegalArgumentException("商品身份不是有效正整数 field=$field value=${row[field]}")
    }
}
