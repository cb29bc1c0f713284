/*
 * Ingredient category record; only id is non-null, other fields nullable.
 */
package com.selvero.xyxpos.core.data.goods

data class GoodsIngredientCategoryEntity(
    val id: Long,
    val name: String?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?
)
