/*
 * Describes the inventory of one target and optional spec (spec id 0 by default): stock count,
 * version, deductions, daily limit and warning settings. JSONField pins the isSpec getter's JSON
 * name to isSpec.
 */
package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.annotation.JSONField
import java.math.BigDecimal

data class GoodsInventoryEntity(
    val deptId: Long,
    val targetType: String,
    val targetId: Long,
    val specId: Long = 0L,
    @get:JSONField(name = "isSpec") val isSpec: Boolean = false,
    val goodsName: String? = null,
    val specName: String? = null,
    val count: BigDecimal?,
    val version: Int?,
    val deductCount: BigDecimal? = null,
    val remainToday: BigDecimal? = null,
    val inventoryMode: String? = null,
    val dailyLimit: BigDecimal? = null,
    val warningEnabled: Boolean = true,
    val warningPercent: Int = 20,
)
