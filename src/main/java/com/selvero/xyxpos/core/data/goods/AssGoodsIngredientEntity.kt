/*
 * Immutable record tying one goodsId to one ingredientId; maxCount may be null.
 */
package com.selvero.xyxpos.core.data.goods

data class AssGoodsIngredientEntity(
    val id: Long,
    val deptId: Long,
    val goodsId: Long,
    val ingredientId: Long,
    val maxCount: Int?
)
