/*
 * Parses a JSON object of order id to revision into a boundary's dependency map. DESK_CLOSED
 * boundaries must carry no entries, and every other boundary must carry at least one.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON

internal fun parseOrderProcessBoundaryDependencies(
    json: String,
    boundaryType: String? = null,
): Map<Long, Long> {
    val root = requireNotNull(JSON.parseObject(json))
    if (boundaryType == "DESK_CLOSED") {
        require(root.isEmpty()) { "空桌关闭边界不能混入订单依赖" }
        return emptyMap()
    }
    require(root.isNotEmpty()) { "流程边界缺少真实订单确认依赖" }
    // Keys become order ids and values become revisions, so {"12":3} gives 12 to 3. The size check
    // rejects keys such as "7" and "07" that collapse to one id.
    return root.entries.associate { entry ->
        val orderId = entry.key.toLong()
        val revision = entry.value.toString().toLong()
        require(orderId > 0L && revision >= 0L) { "流程边界订单或修订版本无效" }
        orderId to revision
    }.also { require(it.size == root.size) { "流程边界存在重复订单身份" } }
}
