/*
 * Turns a fastjson-parsed sync body into a shop id, trigger, owner id and lock requests. Any
 * malformed part aborts with IllegalStateException from error(), so no partial payload is
 * returned; owner and quantity rules are left to GoodsInventoryLockValidationPolicy.
 */
package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

data class GoodsInventoryLockSyncPayload(
    val shopId: Long,
    val trigger: String,
    val ownerId: String,
    val locks: List<GoodsInventoryLockRequest> = emptyList(),
) {
    companion object {
        fun decode(body: String): GoodsInventoryLockSyncPayload {
            val root = JSON.parseObject(body)
            // An absent locks array decodes as an empty list, not an error.
            val locks = root.getJSONArray("locks").orEmpty().mapIndexed { index, item ->
                val json = item as? JSONObject
                    ?: error("Invalid inventory lock at index=$index")
                val targetType = json.getString("targetType").orEmpty()
                // The text may match either the enum constant's name or its value, compared
                // ignoring case; a missing field becomes empty and so fails.
                val parsedTargetType = GoodsInventoryTargetType.entries.firstOrNull { type ->
                    type.name.equals(targetType, ignoreCase = true) ||
                            type.value.equals(targetType, ignoreCase = true)
                } ?: error("Invalid inventory target type=$targetType")
                GoodsInventoryLockRequest(
                    targetType = parsedTargetType,
                    targetId = json.getLong("targetId")
                        ?: error("Missing inventory targetId at index=$index"),
                    count = json.getBigDecimal("count")
                        ?: error("Missing inventory count at index=$index"),
                )
            }
            // shopId must be present and above zero, while trigger and ownerId fall back to empty
            // strings.
            return GoodsInventoryLockSyncPayload(
                shopId = root.getLong("shopId")?.takeIf { it > 0L }
                    ?: error("Missing valid inventory lock shopId"),
                trigger = root.getString("trigger").orEmpty(),
                ownerId = root.getString("ownerId").orEmpty(),
                locks = locks,
            )
        }

        private fun JSONArray?.orEmpty(): List<Any?> = this?.toList().orEmpty()
    }
}
