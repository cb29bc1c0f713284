package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.annotation.JSONField
import java.math.BigDecimal

/** 库存变更项。 */
data class GoodsInventoryChangedItem(
    val targetType: String,
    val targetId: Long,
    val setCount: BigDecimal,
    val specId: Long = 0L,
    @get:JSONField(name = "isSpec") val isSpec: Boolean = false,
    val deductCount: BigDecimal? = null,
    val remainToday: BigDecimal? = null,
    val inventoryMode: String? = null,
    val dailyLimit: BigDecimal? = null,
    val version: Int? = null,
    val warningEnabled: Boolean = true,
    val warningPercent: Int = 20
)
