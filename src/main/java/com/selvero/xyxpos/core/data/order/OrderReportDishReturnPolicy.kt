/*
 * Finds, for each order item, the latest return-food process of one shop, then lets callers demand
 * a usable process for an item. requireProcess reads the map built by latestProcessesByItem and
 * throws unless the entry has a non-blank createTime.
 */
package com.selvero.xyxpos.core.data.order

import kotlin.comparisons.compareValuesBy

object OrderReportDishReturnPolicy {
    fun latestProcessesByItem(
        shopId: Long,
        ownedItemIds: Set<Long>,
        processes: List<OrderProcessEntity>,
    ): Map<Long, OrderProcessEntity> {
        // Throws for a non-positive shopId or any non-positive owned id; an empty set passes and
        // yields an empty map.
        require(shopId > 0L && ownedItemIds.all { it > 0L })
        val result = linkedMapOf<Long, OrderProcessEntity>()
        processes.forEach { process ->
            val itemId = process.goodsSnapshotId ?: return@forEach
            if (itemId <= 0L || process.id <= 0L || process.deptId != shopId) return@forEach
            if (process.processType != OrderProcessType.RETURN_FOOD.remoteValue) return@forEach
            if (itemId !in ownedItemIds) return@forEach
            val current = result[itemId]
            // A later createTime wins, compared as text with null as empty; equal times keep the
            // larger id, so ids 5 and 9 keep 9.
            if (
                current == null ||
                compareValuesBy(
                    process,
                    current,
                    { it.createTime.orEmpty() },
                    { it.id },
                ) > 0
            ) {
                result[itemId] = process
            }
        }
        return result
    }

    fun requireProcess(
        itemId: Long,
        processes: Map<Long, OrderProcessEntity>,
    ): OrderProcessEntity {
        require(itemId > 0L) { "退菜记录缺少有效订单行标识" }
        val process = processes[itemId] ?: throw IllegalArgumentException("退菜记录缺少真实流程 itemId=$itemId")
        require(!process.createTime.isNullOrBlank()) { "退菜流程缺少实际操作时间 processId=${process.id}" }
        return process
    }
}
