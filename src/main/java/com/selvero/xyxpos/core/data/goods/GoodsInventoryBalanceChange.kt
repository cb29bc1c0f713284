package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

/** 本地库存字段变更结果。 */
data class GoodsInventoryBalanceChange(
    val deductCount: BigDecimal?,
    val remainToday: BigDecimal
)
