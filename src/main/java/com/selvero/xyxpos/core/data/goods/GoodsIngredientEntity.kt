/*
 * Immutable record of one ingredient with its category, prices, stall, flags and audit fields;
 * only id, name and categoryId are required, and both prices use BigDecimal for exact decimal
 * amounts.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

data class GoodsIngredientEntity(
    val id: Long,
    val name: String,
    val categoryId: Long,
    val categoryName: String?,
    val price: BigDecimal?,
    val costPrice: BigDecimal?,
    val remark: String?,
    val stallId: Long?,
    val tempPriceChange: Boolean?,
    val manualDiscount: Boolean?,
    val status: Boolean?,
    val image: String?,
    val deptId: Long?,
    val stockStrategy: String?,
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?
)
