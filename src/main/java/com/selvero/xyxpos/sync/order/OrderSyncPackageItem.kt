package com.selvero.xyxpos.sync.order

import java.math.BigDecimal

/**
 * 组合套餐信息
 */
data class OrderSyncPackageItem(
    val id: Long,
    val detailId: Long?,
    val packageId: Long?,
    val code: String?,
    val name: String?,
    val status: Boolean?,
    val price: BigDecimal?,
    val categoryId: Long?,
    val remark: String?,
    val orderId: Long,
    val categoryName: String?,
    val serveMeal: Boolean?,
    val cover: String?,
    val mealEndTime: String?,
    val quantity: Int?,
    val mealedCount: Int?,
    val refundCount: Int?,
    val deptId: Long?,
    val items: String?,
    val createBy: String?,
    val updateBy: String?,
    val createTime: String?,
    val updateTime: String?,
    val kdsProcess: String? = null
)
