package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

/**
 * API 侧库存事实请求项。
 */
data class GoodsInventoryReportItem(
    val targetType: String,
    val targetId: Long,
    val specId: Long,
    val isSpec: Boolean,
    val setCount: BigDecimal,
    val deductCount: BigDecimal?,
    val todayRemainingCount: BigDecimal,
    val inventoryMode: String?,
    val dailyLimit: BigDecimal?,
    val version: Int
)
