package com.selvero.xyxpos.core.data.order

/**
 * 加料库存选择
 */
data class OrderIngredientInventorySelection(
/**
     * 加料主数据标识
     */
    val ingredientId: Long,

/**
     * 加料数量
     */
    val count: Int,
)
