package com.selvero.xyxpos.core.data.reset

/**
 * 单个店铺作用域的本地清理计数。
 */
data class BusinessDataResetDatabaseResult(
    val orderCount: Int,
    val deskRecordCount: Int,
    val deskCount: Int,
    val inventoryCount: Int
)
