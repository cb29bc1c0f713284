/*
 * Turns one stall JSON object into a ShopStallEntity and rejects any row that would belong to
 * another shop.
 */
package com.selvero.xyxpos.core.data.shop

import com.alibaba.fastjson.JSONObject

internal object ShopStallSnapshotParser {
    fun parseRow(value: JSONObject, shopId: Long): ShopStallEntity {
        require(shopId > 0) { "档口刷新缺少有效店铺 shopId=$shopId" }
        // Reading through toString accepts both numbers and numeric strings. Any other value
        // becomes null and fails the check below.
        val id = value["id"]?.toString()?.toLongOrNull()
        val deptId = value["deptId"]?.toString()?.toLongOrNull()
        require(id != null && id > 0 && deptId != null && deptId == shopId) {
            "档口快照身份无效或跨店 shopId=$shopId item=$value"
        }
        return ShopStallEntity(id, value.getString("name"), deptId)
    }
}
