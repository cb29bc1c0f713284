/*
 * Narrows inventory-clear requests to those whose target still has an active total count or period
 * limit among the shop's current rows. Before filtering, it checks that every row and request
 * belongs to the shop. It also checks that each request fully removes both limits. Any failed
 * check throws for the whole call.
 */
package com.selvero.xyxpos.core.data.goods

internal object GoodsInventoryClearPolicy {

    fun select(
        requests: List<GoodsInventorySetRequest>,
        current: Collection<GoodsInventoryEntity>,
        shopId: Long,
    ): List<GoodsInventorySetRequest> {
        // An empty current list passes the per-row check, so only shopId is then verified.
        require(shopId > 0 && current.all { it.deptId == shopId }) {
            "清除库存包含其它店铺的数据"
        }
        // Rows that still carry a total count or a period limit
        val activeTargets = current
            .filter { row ->
                when {
                    (row.count?.signum() ?: -1) >= 0 -> true
                    // A null count counts as -1, meaning inactive. A row with a null count, mode
                    // "period" and dailyLimit 0 is still active, because 0 >= 0.
                    row.inventoryMode in setOf("period", "both") -> (row.dailyLimit?.signum() ?: -1) >= 0
                    else -> false
                }
            }
            .mapTo(hashSetOf()) { Triple(it.targetType, it.targetId, it.specId) }
        return requests
            .mapNotNull { request ->
                require(request.deptId == null || request.deptId == shopId) {
                    "清除库存请求店铺不匹配"
                }
                // compareTo ignores scale, so UNLIMITED written with a different scale still
                // matches. A single non-conforming request throws rather than being skipped.
                require(
                    request.count.compareTo(GoodsInventoryQuantity.UNLIMITED) == 0 &&
                            request.replacePeriodConfig &&
                            request.mode == null &&
                            request.dailyLimit == null &&
                            request.remainToday == null
                ) { "清除库存必须完整移除总量和周期限制" }
                // Requests whose type value, id and specId match no active row are dropped.
                request.takeIf {
                    Triple(it.targetType.value, it.targetId, it.specId) in activeTargets
                }
            }
    }
}
