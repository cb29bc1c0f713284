/*
 * Turns an advertisement snapshot response into rows keyed by table name: read takes the payload,
 * requires its plan and material arrays, and appends materials nested in each plan. Shape errors
 * throw IllegalArgumentException with the raw JSON in the message.
 */
package com.selvero.xyxpos.core.data.ad

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

object AdHttpSnapshotRows {

    fun read(body: JSONObject): Map<String, List<Any>> {
        val payload = payload(body)
        val plans = requiredArray(payload, "adPlans").toList()
        val topLevelMaterials = requiredArray(payload, "adMaterials").toList()
        // A plan whose nested list is absent or not an array adds no materials here; validatePlan
        // is what rejects a malformed list.
        val embeddedMaterials = plans.filterIsInstance<JSONObject>().flatMap { plan ->
            (nestedValue(plan) as? JSONArray)?.filterIsInstance<JSONObject>().orEmpty()
        }
        // Only JSON objects are de-duplicated; any other entries are kept as they are.
        val seen = mutableSetOf<JSONObject>()
        // Top-level materials come first, so the top-level copy of a duplicate is kept; seen is a
        // hash set, so duplicates are matched by equality, not identity.
        val materials = (topLevelMaterials + embeddedMaterials)
            .filter { it !is JSONObject || seen.add(it) }
        return mapOf("ad_plan" to plans, "ad_material" to materials)
    }

    fun payload(body: JSONObject): JSONObject {
        // A body with no "data" entry, or a null one, is itself the payload.
        val data = body["data"] ?: return body
        require(data is JSONObject) { "广告 data 不是对象 raw=${JSON.toJSONString(body)}" }
        return data
    }

    fun requiredArray(payload: JSONObject, key: String): JSONArray {
        val value = payload[key]
        require(value is JSONArray) {
            "广告必需数组缺失或类型错误 field=$key raw=${JSON.toJSONString(payload)}"
        }
        return value
    }

    fun validatePlan(row: Map<String, Any?>) {
        // A plan row with no nested list passes.
        val value = nestedValue(row) ?: return
        require(value is JSONArray && value.all { it is JSONObject }) {
            "广告计划内素材数组结构错误 raw=${JSON.toJSONString(row)}"
        }
    }

    private fun nestedValue(row: Map<String, Any?>): Any? =
        row["adMaterialList"]
}
