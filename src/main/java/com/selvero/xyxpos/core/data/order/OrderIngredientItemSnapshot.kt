package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

/**
 * 订单加料单项快照
 */
data class OrderIngredientItemSnapshot(
/**
     * 订单加料明细标识
     */
    val id: Long,

/**
     * 加料商品标识
     */
    val ingredientId: Long,

/**
     * 单个加料最多可选数量，可为空
     */
    val maxCount: Int?,

/**
     * 订单发生时的加料名称快照
     */
    val ingredientName: String,

/**
     * 加料单价，可为空
     */
    val price: BigDecimal?,

/**
     * 加料数量
     */
    val useCount: Int,

/**
     * 加料图片，可为空
     */
    val image: String?,
)
