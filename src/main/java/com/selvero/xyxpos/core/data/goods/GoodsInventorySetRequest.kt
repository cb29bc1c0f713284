/*
 * Carries the fields for setting the stock count of one inventory target, with optional name,
 * daily-limit, remainder and warning settings; most default to null or false.
 */
package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.annotation.JSONField

import java.math.BigDecimal

data class GoodsInventorySetRequest(
    val targetType: GoodsInventoryTargetType,
    val targetId: Long,
    val count: BigDecimal,
    val deptId: Long? = null,
    val specId: Long = 0,
    @get:JSONField(name = "isSpec") val isSpec: Boolean = false,
    val goodsName: String? = null,
    val specName: String? = null,
    val mode: String? = null,
    val dailyLimit: BigDecimal? = null,
    val remainToday: BigDecimal? = null,
    val replacePeriodConfig: Boolean = false,
    val warningEnabled: Boolean? = null,
    val warningPercent: Int? = null,
    val warningOnly: Boolean = false
)
