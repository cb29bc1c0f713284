/*
 * Decides when a whole order counts as served, using a snapshot of each item's quantity, KDS step
 * and meal end time.
 */
package com.selvero.xyxpos.core.data.order

/**
 * 根据正量菜品的 KDS 流程状态判定整单出餐完成时间。
 */
internal object OrderMealCompletionPolicy {

    data class ItemSnapshot(
        val quantity: Int?,
        val kdsProcess: String?,
        val mealEndTime: String?
    )

    /** 返回需要补写的整单出餐完成时间；返回 null 表示不满足完成条件。 */
    fun resolveMealEndTime(items: List<ItemSnapshot>, now: String): String? {
        val orderedItems = items.filter { (it.quantity ?: 0) > 0 }
        if (orderedItems.isEmpty()) return null

        // 任一正量菜品尚未完成出餐时，整单不算完成。
        val allItemsCompleted = orderedItems.all { item ->
            OrderGoodsKdsProcess.fromStorageValue(item.kdsProcess) == OrderGoodsKdsProcess.COMPLETED
        }
        if (!allItemsCompleted) return null
        /**
         * Takes the greatest end time in string order among the items, or now when none has one.
         */
        return orderedItems.mapNotNull { it.mealEndTime }.maxOrNull() ?: now
    }
}
